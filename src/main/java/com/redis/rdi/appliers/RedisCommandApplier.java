package com.redis.rdi.appliers;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.commands.RedisCommand;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Redis command applier.
 */
@RequiredArgsConstructor
@Getter
public class RedisCommandApplier implements Applier<RedisCommand<?>> {

  private final PipelineClient pipeline;

  /**
   * Apply a Redis command.
   * @param command Redis command
   * @return response from Redis
   * @throws Exception on failure
   */
  @Override
  public Supplier<?> apply(RedisCommand<?> command) throws Exception {
    try {
      return command.execute(pipeline);
    } catch (Exception e) {
      // Any exception from the command, checked or unchecked, is rethrown as ApplierException,
      // with the command's toString in the message for context.
      throw new ApplierException(String.format("Failed to execute Redis command '%s'", command), e);
    }
  }
}

/*
 * Wraps a Redis EXPIRE that sets a key's timeout in seconds, tied to its change event, queues it
 * on a pipeline and renders itself as command text.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Set a timeout on a key in Redis.
 */
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class ExpireCommand extends AbstractCommand<Long> {

    private String key;

    private long seconds;

    public ExpireCommand(String key, long seconds, ChangeEvent event) {
        super(event);
        this.key = key;
        this.seconds = seconds;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        // The supplier is handed back unread. An instance made by the no-args constructor leaves
        // seconds at 0.
        return pipeline.expire(key, seconds);
    }

	@Override
	public String toString() {
		return "EXPIRE " + key + " " + seconds;
	}

}

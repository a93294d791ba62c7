package com.redis.rdi.functions;

import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.commands.SaddCommand;
import com.redis.rdi.commands.SremCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.FieldUtils;

import java.io.Serial;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.streaming.api.functions.ProcessFunction;

/**
 * A Flink {@link ProcessFunction} that writes members of Redis sets.
 *
 * <p>Supported CDC operations:
 * <ul>
 *   <li><b>CREATE (c)</b> - Adds a member to the set using {@code SADD} with the extracted member value from {@code after}.</li>
 *   <li><b>UPDATE (u)</b> - Member swap:
 *       <ul>
 *         <li>Extracts member from both {@code before} (old member) and {@code after} (new member)</li>
 *         <li>If the old member exists and differs from the new one, or the key changed: removes old member with {@code SREM}</li>
 *         <li>If the new member exists: adds it with {@code SADD}</li>
 *       </ul>
 *   </li>
 *   <li><b>DELETE (d)</b> - Removes the member from the set using {@code SREM} from {@code before}.</li>
 * </ul>
 *
 * <p>This function can be built with the following properties:
 *
 * <ul>
 *   <li>{@code memberField} The field path to navigate to the member value
 * </ul>
 */
@Getter
@ToString
@SuperBuilder
public class RedisSetFunction extends AbstractOutputFunction {

  @Serial private static final long serialVersionUID = 1L;

  /**
   * Update needs before to find the old member to remove.
   */
  static final String MISSING_BEFORE_MESSAGE = "Event is missing before data, required for set outputs";

  private final String[] memberField;

  @Override
  protected boolean applyCreate(
      ChangeEvent event,
      Context ctx,
      String redisKey,
      List<RedisCommand<?>> commands) {
    // Events with a schema resolve strictly, so a missing member field is an error. In schemaless
    // events it resolves to no member.
    FieldUtils.ResolveResult resolved =
        FieldUtils.resolveField(event.getAfter(), memberField, !event.isSchemaless());

    if (resolved.missingInStrict()) {
      handleError(ctx::output, getMemberErrorMessage("after"), event);
      return false;
    }

    String member = FieldUtils.toMember(resolved.value());
    // No member means nothing to add, yet the event still counts as handled.
    if (member == null) {
      return true;
    }

    commands.add(new SaddCommand(redisKey, List.of(member), event));
    return true;
  }

  @Override
  protected boolean applyUpdate(
      ChangeEvent event,
      Context ctx,
      String redisKey,
      String oldRedisKey,
      List<RedisCommand<?>> commands) {
    Map<String, Object> before = event.getBefore();
    if (before == null) {
      handleError(ctx::output, MISSING_BEFORE_MESSAGE, event);
      return false;
    }

    // One strictness applies to both before and after.
    boolean strict = !event.isSchemaless();
    FieldUtils.ResolveResult oldResolved =
        FieldUtils.resolveField(before, memberField, strict);
    if (oldResolved.missingInStrict()) {
      handleError(ctx::output, getMemberErrorMessage("before"), event);
      return false;
    }

    FieldUtils.ResolveResult newResolved =
        FieldUtils.resolveField(event.getAfter(), memberField, strict);
    if (newResolved.missingInStrict()) {
      handleError(ctx::output, getMemberErrorMessage("after"), event);
      return false;
    }

    String oldMember = FieldUtils.toMember(oldResolved.value());
    String newMember = FieldUtils.toMember(newResolved.value());

    // A non-null oldRedisKey that differs from redisKey means the member moves to another set
    boolean keyChanged = oldRedisKey != null && !oldRedisKey.equals(redisKey);

    // Remove old member if it existed and (member differs OR key changed)
    if (oldMember != null && (keyChanged || !oldMember.equals(newMember))) {
      // When the key moved, the old member is removed from the old set, not the new one.
      String remKey = keyChanged ? oldRedisKey : redisKey;
      // Skipped when key and member are unchanged. SADD of a member already present changes
      // nothing.
      commands.add(new SremCommand(remKey, List.of(oldMember), event));
    }

    if (newMember != null) {
      // Issued even when the member is unchanged. This re-adds it to the current key.
      commands.add(new SaddCommand(redisKey, List.of(newMember), event));
    }

    return true;
  }

  @Override
  protected boolean applyDelete(
      ChangeEvent event,
      Context ctx,
      String redisKey,
      List<RedisCommand<?>> commands) {
    Map<String, Object> before = event.getBefore();
    FieldUtils.ResolveResult resolved =
        FieldUtils.resolveField(before, memberField, !event.isSchemaless());

    if (resolved.missingInStrict()) {
      handleError(ctx::output, getMemberErrorMessage("before"), event);
      return false;
    }

    // A null old member issues no SREM but still returns success.
    String oldMember = FieldUtils.toMember(resolved.value());
    if (oldMember != null) {
      commands.add(new SremCommand(redisKey, List.of(oldMember), event));
    }
    return true;
  }

  /**
   * Gets an error message for missing member fields.
   *
   * @param location where the field is missing (before or after)
   * @return the error message
   */
  private String getMemberErrorMessage(String location) {
    // The path is shown dotted, so ["user","id"] reads as "user.id".
    return String.format(
        "Member field '%s' is missing in %s data",
        String.join(".", memberField), location);
  }
}

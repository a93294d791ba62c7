/*
 * Turns change events into sorted-set writes: a create adds a member with its score, a delete
 * removes a member, and an update removes the old member and adds the new one. Member and score
 * come from nested paths in the after or before data through FieldUtils.resolveField, which is
 * strict unless the event is schemaless. When a field is reported missing under strict resolution,
 * the error goes to handleError and the method returns false. A member or score that resolves to
 * null produces no command and still returns true. Each method appends to the caller's list, and a
 * ZREM always comes before its ZADD.
 */
package com.redis.rdi.functions;

import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.commands.ZaddCommand;
import com.redis.rdi.commands.ZremCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.FieldUtils;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@ToString
public class RedisSortedSetFunction extends AbstractOutputFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Reported by applyUpdate when the before side is null, because the old member cannot be found
     * without it.
     */
    static final String MISSING_BEFORE_MESSAGE = "Event is missing before data, required for sorted set outputs";

    /** Nested path to the member within the relevant change-event side (after or before). */
    private final String[] memberField;

    /** Nested path to the score within the after data. */
    private final String[] scoreField;

    @Override
    protected boolean applyCreate(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        Map<String, Object> after = event.getAfter();
        // Checks the member first, so an event that lacks both fields reports only the member
        // error.
        FieldUtils.ResolveResult memberRes = FieldUtils.resolveField(after, memberField, !event.isSchemaless());
        if (memberRes.missingInStrict()) {
            handleError(ctx::output, getMemberFieldErrorMessage("after"), event);
            return false;
        }
        FieldUtils.ResolveResult scoreRes = FieldUtils.resolveField(after, scoreField, !event.isSchemaless());
        if (scoreRes.missingInStrict()) {
            handleError(ctx::output, getScoreFieldErrorMessage("after"), event);
            return false;
        }
        // toMember turns the raw value into the member string; a null result means there is
        // nothing to write.
        String member = FieldUtils.toMember(memberRes.value());
        Object scoreValue = scoreRes.value();

        // Member or score missing: nothing to write.
        if (member == null || scoreValue == null) {
            // Returns true, unlike the error paths, even though no command is added.
            return true;
        }

        // parseScore has already reported its own error, so a null here only means the event
        // fails.
        Double score = parseScore(scoreValue, event, ctx);
        if (score == null) {
            return false;
        }

        commands.add(new ZaddCommand(redisKey, Map.of(member, score), event));
        return true;
    }

    @Override
    protected boolean applyUpdate(ChangeEvent event, Context ctx, String redisKey, String oldRedisKey, List<RedisCommand<?>> commands) {

        Map<String, Object> before = event.getBefore();
        // The before data is needed to find the old member.
        if (before == null) {
            handleError(ctx::output, MISSING_BEFORE_MESSAGE, event);
            return false;
        }

        // Computed once so that all three resolutions use the same mode.
        boolean strict = !event.isSchemaless();

        FieldUtils.ResolveResult oldMemberRes = FieldUtils.resolveField(before, memberField, strict);
        if (oldMemberRes.missingInStrict()) {
            handleError(ctx::output, getMemberFieldErrorMessage("before"), event);
            return false;
        }

        FieldUtils.ResolveResult newMemberRes = FieldUtils.resolveField(event.getAfter(), memberField, strict);
        if (newMemberRes.missingInStrict()) {
            handleError(ctx::output, getMemberFieldErrorMessage("after"), event);
            return false;
        }

        FieldUtils.ResolveResult scoreRes = FieldUtils.resolveField(event.getAfter(), scoreField, strict);
        if (scoreRes.missingInStrict()) {
            handleError(ctx::output, getScoreFieldErrorMessage("after"), event);
            return false;
        }

        String oldMember = FieldUtils.toMember(oldMemberRes.value());
        String newMember = FieldUtils.toMember(newMemberRes.value());
        Object scoreValue = scoreRes.value();
        // A present but unparseable score fails the event.
        Double score = null;
        // The score is parsed only when a ZADD could follow, so an unparseable score alongside a
        // null new member is ignored rather than failing the event.
        if (newMember != null && scoreValue != null) {
            score = parseScore(scoreValue, event, ctx);
            if (score == null) {
                return false;
            }
        }
        boolean willEmitZadd = newMember != null && score != null;

        // ZADD on the same key with the same member overwrites its score, so no ZREM is
        // needed; on the move path, ZREM targets the old key so the new key keeps the new ZADD.
        boolean keyChanged = oldRedisKey != null && !oldRedisKey.equals(redisKey);
        // For example, on key k with old member "a" and new member "a", only a ZADD is emitted.
        // With old "a" and new "b", ZREM a runs and then ZADD b. If the key moves from k1 to k2
        // with member "a", ZREM a runs on k1 and ZADD a runs on k2.
        boolean zaddOverwritesOldMember = willEmitZadd && !keyChanged && newMember.equals(oldMember);

        // Nothing to ZREM: oldMember was null, or this update writes over the same member.
        if (oldMember != null && !zaddOverwritesOldMember) {
            // When the key changed, the old member lives under the old key, so the removal must
            // target oldRedisKey.
            String remKey = keyChanged ? oldRedisKey : redisKey;
            commands.add(new ZremCommand(remKey, List.of(oldMember), event));
        }

        if (willEmitZadd) {
            commands.add(new ZaddCommand(redisKey, Map.of(newMember, score), event));
        }
        return true;
    }

    @Override
    protected boolean applyDelete(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        Map<String, Object> before = event.getBefore();
        // The before side is read because the member being removed is the one that existed before
        // the delete.
        FieldUtils.ResolveResult memberRes = FieldUtils.resolveField(before, memberField, !event.isSchemaless());
        if (memberRes.missingInStrict()) {
            handleError(ctx::output, getMemberFieldErrorMessage("before"), event);
            return false;
        }
        String oldMember = FieldUtils.toMember(memberRes.value());
        if (oldMember != null) {
            commands.add(new ZremCommand(redisKey, List.of(oldMember), event));
        }
        return true;
    }

    /**
     * Returns a boxed Double so that null can signal failure. A Number is converted with
     * doubleValue, and anything else is parsed from its String.valueOf form, so "3.5" gives 3.5
     * while "abc" reports an error and gives null. NaN is rejected whether it came from a Number
     * or from the text "NaN", but infinities pass.
     */
    private Double parseScore(Object scoreValue, ChangeEvent event, Context ctx) {
        double d;
        if (scoreValue instanceof Number n) {
            d = n.doubleValue();
        } else {
            try {
                d = Double.parseDouble(String.valueOf(scoreValue));
            } catch (NumberFormatException e) {
                handleError(ctx::output, getScoreNotNumericMessage(scoreValue), event);
                return null;
            }
        }
        if (Double.isNaN(d)) {
            handleError(ctx::output, getScoreNotNumericMessage(scoreValue), event);
            return null;
        }
        return d;
    }

    private String getMemberFieldErrorMessage(String side) {
        return getFieldErrorMessage("Member", memberField, side);
    }

    private String getScoreFieldErrorMessage(String side) {
        return getFieldErrorMessage("Score", scoreField, side);
    }

    /**
     * Joins the path with dots; for example "Score", ["a","b"] and "after" give "Score field 'a.b'
     * is missing in after data".
     */
    private static String getFieldErrorMessage(String fieldKind, String[] field, String side) {
        return String.format("%s field '%s' is missing in %s data",
                fieldKind, String.join(".", field), side);
    }

    private String getScoreNotNumericMessage(Object scoreValue) {
        return String.format("Score field '%s' value '%s' is not a valid number",
                String.join(".", scoreField), scoreValue);
    }

}

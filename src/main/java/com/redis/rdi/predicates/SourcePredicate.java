/*
 * Accepts a change event only when its server name, database, schema and table each satisfy the
 * corresponding Matcher; the checks short-circuit left to right, so a server-name mismatch skips
 * the rest.
 */
package com.redis.rdi.predicates;

import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.matchers.Matcher;

import java.io.Serializable;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
@AllArgsConstructor
public class SourcePredicate implements Predicate<ChangeEvent>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Matcher serverName;
    private final Matcher db;
    private final Matcher schema;
    private final Matcher table;

    @Override
    public boolean test(ChangeEvent event) {
        return matches(serverName, event.getServerName()) && matches(db, event.getDb())
                && matches(schema, event.getSchema()) && matches(table, event.getTable());
    }

    /**
     * A null matcher puts no constraint on that field, so a predicate built with all four matchers
     * null accepts every event.
     */
    private boolean matches(Matcher matcher, String actual) {
        return matcher == null || matcher.matches(actual);
    }

}

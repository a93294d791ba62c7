/*
 * Selects only records that are ChangeEvents with op code READ; any other record type, and null
 * (instanceof is false for null), fails the test.
 */
package com.redis.rdi.predicates;

import com.redis.rdi.models.AbstractRecord;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;

import java.io.Serializable;
import java.util.function.Predicate;

public class ChangeEventShareableSplitPredicate implements Predicate<AbstractRecord>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean test(AbstractRecord record) {
        if (record instanceof ChangeEvent) {
            ChangeEvent event = (ChangeEvent) record;
            return event.getOpCode() == OpCode.READ;
        }
        return false;
    }

}

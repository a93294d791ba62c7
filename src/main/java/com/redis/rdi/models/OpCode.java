package com.redis.rdi.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The operation of a change event, in Debezium's one-letter form.
 */
public enum OpCode {
    CREATE("c"),
    READ("r"),
    UPDATE("u"),
    DELETE("d");

    private final String value;

    OpCode(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Returns the operation of a one-letter code, or null for null and unknown codes.
     */
    @JsonCreator
    public static OpCode fromString(String value) {
        for (OpCode opCode : values()) {
            if (opCode.value.equals(value)) {
                return opCode;
            }
        }
        return null;
    }
}

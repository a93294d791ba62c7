/*
 * Maps one column value to a new value or to Converters.REMOVAL.
 */
package com.redis.rdi.deserializers;

@FunctionalInterface
public interface Converter {

    Object convert(Object value) throws Exception;
}

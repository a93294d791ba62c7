package com.redis.rdi.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.rdi.models.ChangeEvent;

import java.io.Serializable;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Object representing a command to be executed on a Redis server.
 *
 * @param <T> Response type of the command
 */
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Data
public abstract class AbstractCommand<T> implements RedisCommand<T>, Serializable {
    private static final long serialVersionUID = 1L;
	/**
	 * Shared by all commands and static, so it is never part of a command's serialized form.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * The change event associated with the command.
	 */
    protected ChangeEvent event;

    /**
     * Optional deduplication ID for the command.
     */
    @Nullable
    protected Long deduplicationId;


	/**
	 * Leaves deduplicationId null.
	 */
	protected AbstractCommand(ChangeEvent event) {
		this.event = event;
	}

     /**
     * Converts the given value to a JSON string.
     *
     * @param value The value to convert
     * @return The JSON string representation of the value
     */
    protected String toJson(Object value) throws Exception  {
    	try {
    		return OBJECT_MAPPER.writeValueAsString(value);
    	} catch (JsonProcessingException e) {
    		// Only Jackson's checked failure is wrapped; other exceptions pass through unchanged.
    		throw new RedisCommandException("Failed to serialize value to JSON", e);
    	}
    }

    /**
     * Safely converts a given object to a JSON string.
     *
     * @param value The object to convert to JSON.
     * @return The JSON string representation of the object, or the error message if conversion fails.
    */
    protected String toJsonSafe(Object value) {
    	try {
    		return toJson(value);
    	} catch (Exception e) {
    		// On failure the exception message is returned in place of JSON, so the result may be
    		// a plain message or null rather than JSON.
    		return e.getMessage();
    	}
    }
  
}

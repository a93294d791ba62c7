/*
 * Wraps a Redis DEL of several keys, tied to the change event that produced it, queues it on a
 * pipeline and renders itself as command text.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;

import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Delete keys from Redis.
 */
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class DelCommand extends AbstractCommand<Long> {

    private List<String> keys;

    public DelCommand(List<String> keys, ChangeEvent event) {
        super(event);
        this.keys = keys;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        // The key list becomes a varargs array, so a null list throws NullPointerException here.
        return pipeline.del(keys.toArray(new String[0]));
    }

	@Override
	public String toString() {
		// For keys [a, b] this yields "DEL a b".
		return "DEL " + String.join(" ", keys);
	}

}

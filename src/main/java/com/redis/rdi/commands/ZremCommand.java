/*
 * Represents a ZREM of a list of members from the sorted set at a key, tied to its change event.
 * execute queues the command on a pipeline and returns the holder for its reply. toString gives
 * the command text for logs.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;

import java.util.List;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Removes members from a sorted set.
 */
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class ZremCommand extends AbstractCommand<Long> {

    private String key;

    private List<String> members;

    public ZremCommand(String key, List<String> members, ChangeEvent event) {
        super(event);
        this.key = key;
        this.members = members;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        // Redis replies with how many of the members were present and removed; members that are
        // not in the sorted set are ignored.
        return pipeline.zrem(this.key, members.toArray(new String[0]));
    }

    @Override
    public String toString() {
        return "ZREM " + key + " " + String.join(" ", members);
    }

}

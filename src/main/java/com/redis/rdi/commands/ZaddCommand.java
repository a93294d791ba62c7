/*
 * Represents one ZADD that adds members with their scores to the sorted set at key, with the
 * change event passed to the superclass. execute passes the member-to-score map straight to the
 * pipeline's zadd, and toString renders the command text.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;

import java.util.Map;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class ZaddCommand extends AbstractCommand<Long> {

    private String key;

    private Map<String, Double> membersWithScores;

    public ZaddCommand(String key, Map<String, Double> membersWithScores, ChangeEvent event) {
        super(event);

        this.key = key;
        this.membersWithScores = membersWithScores;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        return pipeline.zadd(this.key, this.membersWithScores);
    }

    @Override
    public String toString() {
        String pairs = membersWithScores.entrySet().stream()
                .map(e -> e.getValue() + " " + e.getKey())
                .reduce((a, b) -> a + " " + b)
                .orElse("");
        return "ZADD " + key + " " + pairs;
    }

}

package com.redis.rdi.models;

import java.time.Instant;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A rejected record on its way to the dead-letter queue: why it was rejected, by what, when, and
 * its data.
 */
@SuperBuilder
@Setter
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class DlqMessage extends AbstractRecord {

    private String reason;
    private String cause;
    private String source;
    private Instant timestamp;
    /** Lombok's getter implements {@link AbstractRecord#getData()}. */
    private Map<String, Object> data;
}

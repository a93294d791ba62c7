package com.redis.rdi.config.models;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Expiration by a fixed number of seconds ({@code expire: 3600}).
 */
@Getter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public final class StaticExpireConfig extends ExpireConfig {

    /** Time to live in seconds */
    private long value;
}

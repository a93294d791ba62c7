/*
 * Holds the settings for one Redis connection: address, credentials, timeouts, TLS stores, pool,
 * command retries, out-of-memory retries and replica waits. Jackson binds them from dotted
 * property names, and Bean Validation checks their ranges. The pool settings are read from the
 * same flat level as the rest through @JsonUnwrapped, and @Valid makes their own constraints get
 * checked along with these.
 */
package com.redis.rdi.clients.redis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.io.File;
import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

/**
 * Connection settings of one Redis instance (the redis.*, target.* or dlq.* properties). The pool
 * settings (pool.*) sit beside them.
 */
@Data
@Builder
@Jacksonized
public class RedisConnectionConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Builder.Default
    @JsonProperty("host")
    @NotBlank(message = "Host cannot be empty")
    private String host = "localhost";

    @Builder.Default
    @JsonProperty("port")
    @Positive(message = "Port must be positive")
    private int port = 6379;

    @JsonProperty("user")
    private String user;

    /**
     * Excluded from toString so that a logged config does not print the password; the two store
     * passwords below are excluded the same way.
     */
    @ToString.Exclude
    @JsonProperty("password")
    private String password;

    @Builder.Default
    @JsonProperty("connection.timeout.ms")
    @Positive(message = "Connection timeout must be positive")
    private int connectionTimeoutMs = 2000;

    @Builder.Default
    @JsonProperty("socket.timeout.ms")
    @Positive(message = "Socket timeout must be positive")
    private int socketTimeoutMs = 2000;

    @JsonProperty("use.tls")
    private boolean useTls;

    @JsonProperty("trust.store.file")
    private File trustStoreFile;

    @ToString.Exclude
    @JsonProperty("trust.store.password")
    private String trustStorePassword;

    @JsonProperty("key.store.file")
    private File keyStoreFile;

    @ToString.Exclude
    @JsonProperty("key.store.password")
    private String keyStorePassword;

    /**
     * When absent, a pool config with all its builder defaults is used.
     */
    @Builder.Default
    @JsonUnwrapped
    @Valid
    private RedisPoolConfig poolConfig = RedisPoolConfig.builder().build();

    @Builder.Default
    @JsonProperty("retry.max.attempts")
    @Positive(message = "Retry max attempts must be positive")
    private int retryMaxAttempts = 3;

    @Builder.Default
    @JsonProperty("retry.initial.delay.ms")
    @Positive(message = "Retry initial delay must be positive")
    private long retryInitialDelayMs = 100;

    @Builder.Default
    @JsonProperty("retry.max.delay.ms")
    @Positive(message = "Retry max delay must be positive")
    private long retryMaxDelayMs = 1000;

    /**
     * Validation requires only a value above 0, so a multiplier below 1, such as 0.5, also passes.
     */
    @Builder.Default
    @JsonProperty("retry.backoff.multiplier")
    @Positive(message = "Retry backoff multiplier must be positive")
    private double retryBackoffMultiplier = 2.0;

    /** With this off, a command that fails every attempt gives a fallback value instead. */
    @Builder.Default
    @JsonProperty("retry.throw.on.exhausted")
    private boolean retryThrowOnExhausted = true;

    @JsonProperty("oom.retry.enabled")
    private boolean oomRetryEnabled;

    @JsonProperty("oom.forced.writes.enabled")
    private boolean oomForcedWritesEnabled;

    @Builder.Default
    @JsonProperty("oom.retry.initial.delay.ms")
    @Positive(message = "OOM retry initial delay must be positive")
    private long oomRetryInitialDelayMs = 100;

    @Builder.Default
    @JsonProperty("oom.retry.max.delay.ms")
    @Positive(message = "OOM retry max delay must be positive")
    private long oomRetryMaxDelayMs = 10000;

    @Builder.Default
    @JsonProperty("oom.retry.backoff.multiplier")
    @Positive(message = "OOM retry backoff multiplier must be positive")
    private double oomRetryBackoffMultiplier = 2.0;

    /** WAIT for replicas after each batch of writes. */
    @JsonProperty("wait.enabled")
    private boolean waitEnabled;

    @JsonProperty("wait.retry.enabled")
    private boolean waitRetryEnabled;

    @Builder.Default
    @JsonProperty("wait.number.of.replicas")
    @PositiveOrZero(message = "Wait number of replicas must be non-negative")
    private int waitNumberOfReplicas = 1;

    /**
     * Zero passes validation, the same as for the retry delay below.
     */
    @Builder.Default
    @JsonProperty("wait.write.timeout.ms")
    @PositiveOrZero(message = "Wait write timeout must be non-negative")
    private long waitWriteTimeoutMs = 1000;

    @Builder.Default
    @JsonProperty("wait.retry.delay.ms")
    @PositiveOrZero(message = "Wait retry delay must be non-negative")
    private long waitRetryDelayMs = 1000;
}

/*
 * Supplies one configured ttlSeconds value regardless of the event.
 */
package com.redis.rdi.ttlsuppliers;

import com.redis.rdi.models.ChangeEvent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
@AllArgsConstructor
public class StaticTtlSupplier implements TtlSupplier {
    private static final long serialVersionUID = 1L;
    private final long ttlSeconds;

    @Override
    public long getTtl(ChangeEvent event) {
        return ttlSeconds;
    }
}

package com.redis.rdi.utils.matchers;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * A matcher determines whether a given string matches a condition. Implementations must be
 * {@link Serializable}.
 */
@FunctionalInterface
public interface Matcher extends Serializable {

  /**
   * Tests whether the given value matches this matcher condition.
   *
   * @param value the string value to test, may be {@code null}
   * @return {@code true} if the value matches
   */
  boolean matches(@Nullable String value);
}

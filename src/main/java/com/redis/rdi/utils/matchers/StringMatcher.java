package com.redis.rdi.utils.matchers;

import javax.annotation.Nullable;

/**
 * A matcher that tests whether a string equals a literal. Matching is case-sensitive unless
 * {@code caseInsensitive} is set.
 */
final class StringMatcher implements Matcher {

  private static final long serialVersionUID = 1L;

  private final String literal;

  private final boolean caseInsensitive;

  StringMatcher(String literal, boolean caseInsensitive) {
    this.literal = literal;
    this.caseInsensitive = caseInsensitive;
  }

  @Override
  public boolean matches(@Nullable String value) {
    // Calling on the literal means a null value returns false instead of throwing.
    return caseInsensitive ? literal.equalsIgnoreCase(value) : literal.equals(value);
  }

  @Override
  public String toString() {
    return literal;
  }
}

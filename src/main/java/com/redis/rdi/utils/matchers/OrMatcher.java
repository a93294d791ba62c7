package com.redis.rdi.utils.matchers;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A composite matcher that matches if <em>any</em> of its delegate matchers match.
 * Follows OR semantics: returns {@code true} when at least one delegate matches.
 */
final class OrMatcher implements Matcher {

  private static final long serialVersionUID = 1L;

  private final List<Matcher> matchers;

  OrMatcher(List<Matcher> matchers) {
    // Takes a snapshot, so later changes to the caller's list have no effect. It throws if any
    // delegate is null.
    this.matchers = List.copyOf(matchers);
  }

  @Override
  public boolean matches(@Nullable String value) {
    // Stops at the first delegate that matches, so later delegates are not evaluated.
    for (Matcher matcher : matchers) {
      if (matcher.matches(value)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return matchers.stream().map(Matcher::toString).collect(Collectors.joining(", "));
  }
}

package com.redis.rdi.utils.matchers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;

/**
 * A matcher that tests whether a string matches a regular expression pattern. Uses
 * {@link java.util.regex.Matcher#matches()} semantics, meaning the <em>entire</em> input string
 * must match the pattern.
 */
final class RegexMatcher implements Matcher {

  private static final long serialVersionUID = 1L;

  private final Pattern pattern;

  RegexMatcher(String regex, boolean caseInsensitive) {
    // Without UNICODE_CASE, CASE_INSENSITIVE folds only US-ASCII letters, so "É" would not match
    // "é".
    int flags = caseInsensitive ? (Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE) : 0;
    try {
      this.pattern = Pattern.compile(regex, flags);
    } catch (PatternSyntaxException e) {
      // Rethrown so a bad configured pattern fails at construction with the offending text, not
      // later during matching.
      throw new IllegalArgumentException(
          String.format("Invalid regular expression '%s': %s", regex, e.getDescription()), e);
    }
  }

  @Override
  public boolean matches(@Nullable String value) {
    // A null value never matches, and the whole value must match: "ab" does not match "xab".
    return value != null && pattern.matcher(value).matches();
  }

  @Override
  public String toString() {
    return pattern.pattern();
  }
}

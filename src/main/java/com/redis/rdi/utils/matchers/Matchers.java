package com.redis.rdi.utils.matchers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Factory for building and composing {@link Matcher} instances from string entries.
 *
 * <p>Entries prefixed with {@code "regex:"} are treated as regular expressions; all other entries
 * are matched as literal strings. When multiple entries are provided they are combined with OR
 * semantics (a value matches if it matches <em>any</em> entry).
 */
public final class Matchers {

  public static final String REGEX_PREFIX = "regex:";

  private Matchers() {}

  /**
   * Creates a {@link Matcher} from a list of string entries.
   *
   * @param entries list of literal strings and/or {@code "regex:"}-prefixed regular expressions
   * @param caseInsensitive whether matching should be case-insensitive
   * @return a composite matcher, or {@code null} if {@code entries} is {@code null} or contains no
   *     non-empty entries
   */
  public static @Nullable Matcher of(
      @Nullable List<String> entries, boolean caseInsensitive) {
    if (entries == null) {
      return null;
    }
    List<Matcher> matchers = new ArrayList<>();
    for (String entry : entries) {
      // Null and empty entries are skipped, so a list holding only such entries yields null, the
      // same as a null list.
      if (entry != null && !entry.isEmpty()) {
        matchers.add(create(entry, caseInsensitive));
      }
    }
    // A single matcher is returned unwrapped. Callers must treat null as "no condition
    // configured", not as "matches nothing".
    return matchers.isEmpty()
        ? null
        : matchers.size() == 1 ? matchers.get(0) : new OrMatcher(matchers);
  }

  /**
   * Creates a {@link Matcher} from one entry, or {@code null} if it is {@code null} or empty.
   */
  public static @Nullable Matcher of(@Nullable String entry, boolean caseInsensitive) {
    return entry == null ? null : of(List.of(entry), caseInsensitive);
  }

  private static Matcher create(String entry, boolean caseInsensitive) {
    // The prefix check is case-sensitive, so "REGEX:a" is a literal. A bare "regex:" gives an
    // empty pattern, which matches only "". A bad pattern makes of() throw
    // IllegalArgumentException.
    return entry.startsWith(REGEX_PREFIX)
        ? new RegexMatcher(entry.substring(REGEX_PREFIX.length()), caseInsensitive)
        : new StringMatcher(entry, caseInsensitive);
  }
}

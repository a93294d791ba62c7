/*
 * Implements the JMESPath function regex_replace. It compiles the pattern text with
 * java.util.regex, caches the compiled Pattern on the instance, and replaces every match in the
 * text through Matcher.replaceAll. All three arguments must be strings, and null is not accepted.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Replaces all matches of a regex pattern in a string with a replacement.
 *
 * <p><strong>Usage:</strong> {@code regex_replace(text, pattern, replacement)}
 * <p>Supports backreferences (e.g., {@code $1}) in the replacement string.
 */
public class RegexReplaceFunction extends BaseFunction {
    /**
     * Keyed by the pattern's source text and shared by concurrent calls. Entries are never
     * removed, so the cache grows with the number of distinct patterns.
     */
    private final Map<String, Pattern> patternCache = new ConcurrentHashMap<>();

    public RegexReplaceFunction() {
        super("regex_replace",
                ArgumentConstraints.typeOf(JmesPathType.STRING),
                ArgumentConstraints.typeOf(JmesPathType.STRING),
                ArgumentConstraints.typeOf(JmesPathType.STRING));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        String text = adapter.toString(arguments.get(0).value());
        String patternString = adapter.toString(arguments.get(1).value());
        String replacement = adapter.toString(arguments.get(2).value());

        // An invalid pattern throws PatternSyntaxException from the compile step, and nothing is
        // cached for it.
        Pattern compiledPattern = patternCache.computeIfAbsent(patternString, Pattern::compile);
        // In the replacement, '$' and '\' are special. For example, 'ab-cd' with pattern
        // '(\w+)-(\w+)' and replacement '$2-$1' gives 'cd-ab'. A literal dollar sign must be
        // written '\$', and a reference to a group the pattern lacks throws.
        return adapter.createString(compiledPattern.matcher(text).replaceAll(replacement));
    }
}

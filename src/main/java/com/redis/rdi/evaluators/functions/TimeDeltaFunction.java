/*
 * Computes the whole number of days or seconds from a given timestamp to the current instant of a
 * clock, as the JMESPath functions time_delta_days and time_delta_seconds. Each factory fixes the
 * unit divisor; the public ones use the UTC system clock, the test ones take a given clock. Input
 * is an ISO-8601 string or epoch seconds, and a future timestamp gives a negative result.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;

import org.apache.flink.annotation.VisibleForTesting;

public class TimeDeltaFunction extends BaseFunction {

    private static final long SECONDS_PER_DAY = 86_400L;

    private final long divisor;
    private final Clock clock;

    private TimeDeltaFunction(String functionName, long divisor, Clock clock) {
        // Exactly one argument, string or number; null is not among the accepted types.
        super(functionName, ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NUMBER));
        this.divisor = divisor;
        this.clock = clock;
    }

    public static TimeDeltaFunction days() {
        return new TimeDeltaFunction("time_delta_days", SECONDS_PER_DAY, Clock.systemUTC());
    }

    @VisibleForTesting
    static TimeDeltaFunction days(Clock clock) {
        return new TimeDeltaFunction("time_delta_days", SECONDS_PER_DAY, clock);
    }

    public static TimeDeltaFunction seconds() {
        return new TimeDeltaFunction("time_delta_seconds", 1, Clock.systemUTC());
    }

    @VisibleForTesting
    static TimeDeltaFunction seconds(Clock clock) {
        return new TimeDeltaFunction("time_delta_seconds", 1, clock);
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T arg = arguments.get(0).value();
        Instant dt = parseInstant(adapter, arg);
        Instant now = clock.instant();

        // Subtracting one when now's fractional second is below dt's makes totalSeconds the floor
        // of the exact difference, e.g. now 10.2s and dt 9.5s give 10 - 9 - 1 = 0, not 1.
        long totalSeconds = now.getEpochSecond() - dt.getEpochSecond();
        if (now.getNano() < dt.getNano()) {
            totalSeconds -= 1;
        }
        // floorDiv rounds toward negative infinity, so a timestamp one second in the future gives
        // -1 day, not 0.
        long result = Math.floorDiv(totalSeconds, divisor);
        return adapter.createNumber(result);
    }

    private <T> Instant parseInstant(Adapter<T> adapter, T arg) {
        JmesPathType type = adapter.typeOf(arg);
        if (type == JmesPathType.STRING) {
            String isoString = adapter.toString(arg);
            int len = isoString.length();
            // Strings ending in 'Z' go to Instant.parse; any other string needs an explicit offset
            // such as "+02:00", or OffsetDateTime.parse throws.
            if (len > 0 && isoString.charAt(len - 1) == 'Z') {
                return Instant.parse(isoString);
            }
            return OffsetDateTime.parse(isoString).toInstant();
        }
        // longValue drops any fraction, e.g. 1.9 becomes second 1.
        long epochSeconds = adapter.toNumber(arg).longValue();
        return Instant.ofEpochSecond(epochSeconds);
    }
}

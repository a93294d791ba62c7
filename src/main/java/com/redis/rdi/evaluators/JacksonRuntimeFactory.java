package com.redis.rdi.evaluators;

import com.redis.rdi.evaluators.functions.Base64DecodeFunction;
import com.redis.rdi.evaluators.functions.CapitalizeFunction;
import com.redis.rdi.evaluators.functions.ConcatFunction;
import com.redis.rdi.evaluators.functions.FilterEntriesFunction;
import com.redis.rdi.evaluators.functions.FromEntriesFunction;
import com.redis.rdi.evaluators.functions.HashFunction;
import com.redis.rdi.evaluators.functions.InFunction;
import com.redis.rdi.evaluators.functions.JsonParseFunction;
import com.redis.rdi.evaluators.functions.LeftRightFunction;
import com.redis.rdi.evaluators.functions.LowerFunction;
import com.redis.rdi.evaluators.functions.MidFunction;
import com.redis.rdi.evaluators.functions.RegexReplaceFunction;
import com.redis.rdi.evaluators.functions.ReplaceFunction;
import com.redis.rdi.evaluators.functions.SplitFunction;
import com.redis.rdi.evaluators.functions.TimeDeltaFunction;
import com.redis.rdi.evaluators.functions.ToEntriesFunction;
import com.redis.rdi.evaluators.functions.UpperFunction;
import com.redis.rdi.evaluators.functions.UuidFunction;
import com.redis.rdi.evaluators.functions.XmlToMapFunction;

import io.burt.jmespath.RuntimeConfiguration;
import io.burt.jmespath.function.Function;
import io.burt.jmespath.function.FunctionRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Factory for creating and configuring the Jackson-based JMESPath runtime, with the runtime
 * configuration including a function registry that extends the default one with custom functions.
 */
public class JacksonRuntimeFactory {

  /**
   * Creates a Jackson JMESPath runtime with custom functions configured.
   *
   * @return Configured Jackson JMESPath runtime
   */
  static FieldTrackingJacksonRuntime create() {
    // Each call builds a new registry and runtime, so no runtime instance is shared between
    // callers.
    RuntimeConfiguration config = createConfiguration();
    return new FieldTrackingJacksonRuntime(config);
  }

  /**
   * Creates a RuntimeConfiguration with all custom functions registered.
   *
   * @return Configured RuntimeConfiguration
   */
  private static RuntimeConfiguration createConfiguration() {
    // Collect all our custom functions and combine with default registry
    Collection<Function> customFunctions = createCustomFunctions();
    // The built-in JMESPath functions stay available and the custom ones are added to them; extend
    // takes varargs, hence the array conversion.
    FunctionRegistry customRegistry =
        FunctionRegistry.defaultRegistry().extend(customFunctions.toArray(new Function[0]));

    // Build runtime configuration
    return RuntimeConfiguration.builder().withFunctionRegistry(customRegistry).build();
  }

  /**
   * Creates all custom JMESPath functions.
   *
   * @return Collection of custom functions
   */
  private static Collection<Function> createCustomFunctions() {
    // One entry per callable function; classes that provide two variants are registered once for
    // each variant.
    List<Function> functions = new ArrayList<>();
    functions.add(new Base64DecodeFunction());
    functions.add(new CapitalizeFunction());
    functions.add(new ConcatFunction());
    functions.add(new FilterEntriesFunction());
    functions.add(new FromEntriesFunction());
    functions.add(new HashFunction());
    functions.add(new InFunction());
    functions.add(new JsonParseFunction());
    // left() and right() are separate functions from one class; each needs its own entry.
    functions.add(LeftRightFunction.left());
    functions.add(new LowerFunction());
    functions.add(new MidFunction());
    functions.add(new RegexReplaceFunction());
    functions.add(new ReplaceFunction());
    functions.add(LeftRightFunction.right());
    functions.add(new SplitFunction());
    // days() and seconds() are likewise two distinct functions from TimeDeltaFunction.
    functions.add(TimeDeltaFunction.days());
    functions.add(TimeDeltaFunction.seconds());
    functions.add(new ToEntriesFunction());
    functions.add(new UpperFunction());
    functions.add(new UuidFunction());
    functions.add(new XmlToMapFunction());
    return functions;
  }
}

package pl.dormezo.mpp.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every public method of the annotated bean is timed by the named profiler (see ProfilingAspect),
 * keyed by method name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Profiling {
    String profilerName();
}

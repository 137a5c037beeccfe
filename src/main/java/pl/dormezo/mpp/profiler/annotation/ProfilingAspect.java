/*
 * Around advice that times each public method execution in a type annotated with Profiling. The
 * monitor is opened on the annotation's profiler, keyed by the method's simple name, and closed by
 * try-with-resources once the call returns or throws.
 */
package pl.dormezo.mpp.profiler.annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.profiler.Profiler;
import pl.dormezo.hyperon.common.profiler.ProfilerManager;

@Aspect
@Component
public class ProfilingAspect {

    @Around("@within(profiling) && execution(public * *(..))")
    public Object profile(ProceedingJoinPoint joinPoint, Profiling profiling) throws Throwable {
        try (Profiler.Monitor ignored = ProfilerManager.startProfile(profiling.profilerName(), joinPoint.getSignature().getName())) {
            return joinPoint.proceed();
        }
    }
}

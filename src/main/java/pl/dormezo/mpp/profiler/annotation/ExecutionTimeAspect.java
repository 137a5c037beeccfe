/*
 * Times method executions on types or methods marked LogExecutionTime and logs the class name,
 * method name and elapsed milliseconds at trace level. The around advice starts a Spring
 * StopWatch, proceeds, logs and rethrows any throwable, and logs the elapsed time in the finally
 * block.
 */
package pl.dormezo.mpp.profiler.annotation;

import lombok.val;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Aspect
@Component
public class ExecutionTimeAspect {

    private static final Logger log = LoggerFactory.getLogger(ExecutionTimeAspect.class);

    @Pointcut("@annotation(pl.dormezo.mpp.profiler.annotation.LogExecutionTime)")
    private void annotationClass() {}

    @Pointcut("@within(pl.dormezo.mpp.profiler.annotation.LogExecutionTime)")
    private void withinClass() {}

    @Pointcut("execution(* *(..))")
    private void anyMethod() {}

    /**
     * Matches an execution whose method, or whose declaring type, carries the annotation.
     */
    @Around("(annotationClass() || withinClass()) && anyMethod()")
    public Object logExecutionTime(final ProceedingJoinPoint joinPoint) throws Throwable {
        val className = joinPoint.getSignature().getDeclaringTypeName();
        // The cast holds because anyMethod admits only method executions, not constructor
        // executions.
        val methodName = (((MethodSignature) joinPoint.getSignature()).getMethod()).getName();
        val stopWatch = new StopWatch();

        try {
            log.trace("Before. ClassName: {}, MethodName: {}", className, methodName);
            stopWatch.start();
            val result = joinPoint.proceed();
            // Stopping on success makes isRunning false, so the finally block skips a second stop,
            // which StopWatch rejects with IllegalStateException.
            stopWatch.stop();
            return result;
        } catch (final Throwable error) {
            log.trace("Throws unexpected error. ClassName: {}, MethodName: {}", className, methodName);
            // Rethrows the original throwable unchanged, so callers see the same failure.
            throw error;
        } finally {
            // When proceed() throws, the watch is stopped here, so Spring's StopWatch reports the
            // real duration for failed calls.
            if (stopWatch.isRunning()) {
                stopWatch.stop();
            }
            log.trace("After. ClassName: {}, MethodName: {}, TimeMs: {}", className, methodName, stopWatch.getTotalTimeMillis());
        }
    }

}

/*
 * Runs a single parameter, function, flow or domain attribute against a caller-supplied Context
 * and records the outcome in that context's EvaluationResult instead of propagating errors. Each
 * simulate method first looks the target up or builds its arguments, starts a millisecond timer
 * just before the actual evaluation, and stores the elapsed time on the result in a finally block.
 * Failures are logged, mark the result INVALID with the exception attached, and return an
 * EmptyParamValue or null. The function and flow paths confirm the target exists through
 * PerspectiveProvider, then delegate execution to ParamService.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.Collection;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.mp.api.dto.flow.FlowFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.service.function.rhino.FunctionArgumentService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;

@Component
@AllArgsConstructor
public class TestSimulator {

    private static final Logger LOG = LoggerFactory.getLogger(TestSimulator.class);

    /**
     * MpService evaluates parameters, ParamService executes functions and flows, and
     * PerspectiveProvider supplies the definitions used for existence checks and argument layout.
     */
    private final MpService mpService;
    private final ParamService paramService;
    private final PerspectiveProvider perspectiveProvider;
    private final FunctionArgumentService functionArgumentService;

    public ParamValue simulateParameter(String paramCode, Context context, String profileCode) {
        long t = 0L;
        try {
            t = System.currentTimeMillis();
            return mpService.get(paramCode, profileCode, context);
        } catch (Exception e) {
            LOG.error("parameter simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return new EmptyParamValue();
        } finally {
            context.getResult().setEvaluationTime(System.currentTimeMillis() - t);
        }
    }

    public Object simulateFunction(String functionName, Context context, Collection<FunctionArgumentValueSource> argumentSources, String profileCode) {
        long t = 0L;
        try {
            // A missing function is reported by throwing HyperonException before the timer starts.
            if (perspectiveProvider.getFunction(functionName, profileCode) == null) {
                throw new HyperonException("Function not exists");
            }
            Object[] args = createFunctionArgs(functionName, argumentSources, context, profileCode);
            // Lookup and argument building happen before t is set, so they are excluded from the
            // measured time.
            t = System.currentTimeMillis();
            return paramService.call(functionName, context, profileCode, args);
        } catch (RuntimeException e) {
            LOG.error("function simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return null;
        } finally {
            // If anything failed before the timer started, t is still 0 and the recorded time is 0
            // instead of the current epoch time in milliseconds.
            context.getResult().setEvaluationTime(t == 0L ? 0L : System.currentTimeMillis() - t);
        }
    }

    public Object simulateFlow(String flowName, Context context, Collection<FunctionArgumentValueSource> argumentSources, String profileCode) {
        long t = 0L;
        try {
            // The definition is looked up under the name from FlowPrefix.withPrefix, while
            // ParamService.flow below receives the name as passed in.
            FunctionDto flow = perspectiveProvider.getFlow(FlowPrefix.withPrefix(flowName), profileCode);
            if (flow == null) {
                throw new HyperonException("Flow not exists");
            }
            Object[] args = getFLowArgs(argumentSources, flow);
            t = System.currentTimeMillis();
            return paramService.flow(flowName, context, profileCode, args);
        } catch (RuntimeException e) {
            LOG.error("function simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return null;
        } finally {
            context.getResult().setEvaluationTime(t == 0L ? 0L : System.currentTimeMillis() - t);
        }
    }

    /**
     * Only flows whose implementation is a FlowFunctionDto are accepted; the result holds one
     * entry per argument name declared in its body, in that order.
     */
    private Object[] getFLowArgs(Collection<FunctionArgumentValueSource> argumentSources, FunctionDto flow) {
        if (flow.getImpl() instanceof FlowFunctionDto flowDto) {
            return flowDto.getDtoBody().getArguments().stream()
                    .map(arg -> getFlowArgument(flow.getName(), arg, argumentSources))
                    .toArray();
        } else {
            throw new OblevikRuntimeException("Incorrect flow body " + flow.getImpl().getClass());
        }
    }

    /**
     * A source matches when its function name equals the flow name ignoring case and its argument
     * name equals exactly. For example, a source for function "calc" and argument "age" fills
     * argument "age" of flow "CALC" but not argument "Age". With several matches findAny may pick
     * any of them, and with none the argument is null.
     */
    private Object getFlowArgument(String flowName, String argumentName, Collection<FunctionArgumentValueSource> argumentSources) {
        return argumentSources.stream()
                .filter(arg -> flowName.equalsIgnoreCase(arg.getFunctionName()))
                .filter(arg -> arg.getArgumentName().equals(argumentName))
                .map(FunctionArgumentValueSource::getValue)
                .findAny()
                .orElse(null);
    }

    /**
     * FunctionArgumentService builds arguments only when the implementation reports more than one
     * argument; for a count of 0 or 1 an empty array is passed. The function is fetched again
     * here, so the existence check in simulateFunction must run first or getImpl would hit a null.
     */
    private Object[] createFunctionArgs(String functionName, Collection<FunctionArgumentValueSource> argumentSources, Context context, String profileCode) {
        if (perspectiveProvider.getFunction(functionName, profileCode).getImpl().getArgumentsCount() > 1) {
            return functionArgumentService
                    .createFunctionArgs(functionName, argumentSources, context, profileCode)
                    .toArray();
        }
        return ArrayUtils.EMPTY_OBJECT_ARRAY;
    }

    /**
     * Package-private; catches Exception, so a checked failure from attr.getValue(context).get()
     * is recorded the same way as on the parameter path.
     */
    Object simulateAttribute(DomainAttribute attr, Context context) {
        long t = 0L;
        try {
            t = System.currentTimeMillis();
            return attr.getValue(context).get();
        } catch (Exception e) {
            LOG.error("domain attribute simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return null;
        } finally {
            context.getResult().setEvaluationTime(System.currentTimeMillis() - t);
        }
    }

    /**
     * Shared failure path for every simulate method: marks the result INVALID and attaches the
     * exception.
     */
    private void addErrorStatus(EvaluationResult result, Exception e) {
        result.setStatus(EvaluationStatus.INVALID);
        result.addError(e);
    }
}

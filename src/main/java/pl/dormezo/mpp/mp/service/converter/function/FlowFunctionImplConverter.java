/*
 * Spring-registered converter for flow function implementations. A caller picks it through the two
 * isApplicable checks, which test the runtime class of a FunctionImpl or a FunctionImplDto, and
 * then calls toDto or toModel to copy the body across.
 */
package pl.dormezo.mpp.mp.service.converter.function;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.domain.mp.functions.FlowFunction;
import pl.dormezo.mpp.mp.api.dto.flow.FlowFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

@Component
public class FlowFunctionImplConverter implements FunctionImplConverter {

    @Override
    public boolean isApplicable(FunctionImpl model) {
        return model instanceof FlowFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof FlowFunctionDto;
    }

    @Override
    public FunctionImplDto toDto(FunctionImpl model) {
        FlowFunctionDto dto = new FlowFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());
        return dto;
    }

    @Override
    public FunctionImpl toModel(FunctionImplDto dto) {
        // Only the body is copied into the model. Unlike toDto, the DTO id is not set on the new
        // FlowFunction.
        FlowFunction f = new FlowFunction();
        f.setBody(dto.getBody());
        return f;
    }

}

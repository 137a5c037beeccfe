/*
 * Converts Python function models to and from their DTOs, as a Spring component picked through
 * isApplicable. Body and id are copied directly. Unlike the Groovy and Rhino converters, toDto
 * always sends the structured argument list, with no legacy branch.
 */
package pl.dormezo.mpp.mp.service.converter.function;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.domain.mp.functions.PythonFunction;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.PythonFunctionDto;
import pl.dormezo.mpp.mp.service.converter.FunctionFormalArgumentConverter;

@Component
public class PythonFunctionImplConverter implements FunctionImplConverter {
    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Override
    public boolean isApplicable(FunctionImpl functionImpl) {
        return functionImpl instanceof PythonFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof PythonFunctionDto;
    }

    @Override
    public PythonFunctionDto toDto(FunctionImpl model) {
        PythonFunctionDto dto = new PythonFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());
        // Casts the model to PythonFunction, so a model of any other type throws
        // ClassCastException at this line.
        dto.setArguments(argumentConverter.toDto(((PythonFunction) model).getArguments()));

        return dto;
    }

    @Override
    public PythonFunction toModel(FunctionImplDto dto) {
        PythonFunction f = new PythonFunction();

        // Each DTO argument is converted and its id set to 0 before it is added to the new
        // function.
        for (FunctionFormalArgumentDto a : dto.getArguments()) {
            FunctionFormalArgument model = argumentConverter.toModel(a);
            model.setId(0);
            f.addArgument(model);
        }
        // No cast is made here: getArgumentsAsString is read from the base DTO type, so a
        // non-Python DTO still yields a PythonFunction.
        f.setLegacyArgs(dto.getArgumentsAsString());
        f.setBody(dto.getBody());

        return f;
    }


}

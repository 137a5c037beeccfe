/*
 * Converts Rhino function models to and from their DTOs, as a Spring component picked through
 * isApplicable. Body and id are copied directly, while arguments pass through its own
 * FunctionFormalArgumentConverter. Outgoing DTOs carry either structured arguments or the legacy
 * arguments, chosen by fillDtoArguments.
 */
package pl.dormezo.mpp.mp.service.converter.function;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.domain.mp.functions.RhinoFunction;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.service.converter.FunctionFormalArgumentConverter;

@Component
public class RhinoFunctionImplConverter implements FunctionImplConverter {
    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Override
    public boolean isApplicable(FunctionImpl functionImpl) {
        return functionImpl instanceof RhinoFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof RhinoFunctionDto;
    }

    @Override
    public RhinoFunctionDto toDto(FunctionImpl model) {
        RhinoFunctionDto dto = new RhinoFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());

        // Casts the model to RhinoFunction, so a model of another type throws ClassCastException.
        fillDtoArguments(dto, (RhinoFunction) model);

        return dto;
    }

    @Override
    public RhinoFunction toModel(FunctionImplDto dto) {
        RhinoFunction f = new RhinoFunction();

        for (FunctionFormalArgumentDto a : dto.getArguments()) {
            FunctionFormalArgument model = argumentConverter.toModel(a);
            // Converted arguments always get id 0, whatever id the DTO carried.
            model.setId(0);
            f.addArgument(model);
        }

        // This cast comes after the argument loop, so a non-Rhino DTO has its arguments converted
        // before ClassCastException is thrown.
        RhinoFunctionDto castDto = (RhinoFunctionDto) dto;
        f.setLegacyArgs(castDto.getArgumentsAsString());
        f.setBody(dto.getBody());

        return f;
    }

    private void fillDtoArguments(RhinoFunctionDto dto, RhinoFunction model) {
        // A list holding an argument equal to defaultContext() goes out as structured argument
        // DTOs, and any other list falls back to the legacy arguments.
        if (model.getArguments().contains(FunctionFormalArgument.defaultContext())) {
            dto.setArguments(argumentConverter.toDto(model.getArguments()));
        } else {
            dto.setArguments(model.getLegacyArgs());
        }
    }
}

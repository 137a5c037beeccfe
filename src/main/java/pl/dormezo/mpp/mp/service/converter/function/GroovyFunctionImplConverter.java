/*
 * Converts Groovy function models to and from their DTOs, as a Spring component picked through
 * isApplicable. Body and id are copied directly, while formal arguments go through a
 * FunctionFormalArgumentConverter that the class creates itself. On the way back to a DTO, the
 * arguments come either from the structured argument list or from the legacy arguments, chosen by
 * fillDtoArguments.
 */
package pl.dormezo.mpp.mp.service.converter.function;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.domain.mp.functions.GroovyFunction;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.service.converter.FunctionFormalArgumentConverter;

@Component
public class GroovyFunctionImplConverter implements FunctionImplConverter {
    /**
     * Each converter instance holds its own argument converter, built here rather than injected.
     */
    private FunctionFormalArgumentConverter argumentConverter = new FunctionFormalArgumentConverter();

    @Override
    public boolean isApplicable(FunctionImpl functionImpl) {
        return functionImpl instanceof GroovyFunction;
    }

    @Override
    public boolean isApplicable(FunctionImplDto dto) {
        return dto instanceof GroovyFunctionDto;
    }

    @Override
    public GroovyFunctionDto toDto(FunctionImpl model) {
        GroovyFunctionDto dto = new GroovyFunctionDto();
        dto.setId(model.getId());
        dto.setBody(model.getBody());

        // Casts the model to GroovyFunction, so a non-Groovy model throws ClassCastException; call
        // isApplicable first.
        fillDtoArguments(dto, (GroovyFunction) model);

        return dto;
    }

    @Override
    public GroovyFunction toModel(FunctionImplDto dto) {
        GroovyFunction f = new GroovyFunction();

        // The cast runs before the loop, so a non-Groovy DTO fails before any argument is
        // converted.
        GroovyFunctionDto castDto = (GroovyFunctionDto) dto;
        for (FunctionFormalArgumentDto a : dto.getArguments()) {
            FunctionFormalArgument model = argumentConverter.toModel(a);
            // Every converted argument gets id 0, whatever id the DTO carried.
            model.setId(0);
            f.addArgument(model);
        }
        // The model keeps both forms, the structured argument list above and the arguments string
        // from the DTO.
        f.setLegacyArgs(castDto.getArgumentsAsString());
        f.setBody(dto.getBody());

        return f;
    }

    private void fillDtoArguments(GroovyFunctionDto dto, GroovyFunction model) {
        // The check uses the list's equality-based contains. For example, a list holding an
        // argument equal to defaultContext() is sent as structured argument DTOs, and any other
        // list makes the DTO take the legacy arguments instead.
        if (model.getArguments().contains(FunctionFormalArgument.defaultContext())) {
            dto.setArguments(argumentConverter.toDto(model.getArguments()));
        } else {
            dto.setArguments(model.getLegacyArgs());
        }
    }


}

/*
 * Chooses a FunctionImplConverter for a function implementation or its DTO and hands the
 * conversion to it. Spring injects every FunctionImplConverter bean as the list. Each lookup scans
 * the list in order, and the first converter whose isApplicable accepts the object is used.
 */
package pl.dormezo.mpp.mp.service.converter.function;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

@Component
public class FunctionImplConverterProvider {

    private final List<FunctionImplConverter> availableImplementationConverters;

    @Autowired
    public FunctionImplConverterProvider(List<FunctionImplConverter> availableImplementationConverters) {
        this.availableImplementationConverters = availableImplementationConverters;
    }

    public FunctionImplDto toDto(FunctionImpl model) {
        FunctionImplConverter converter = getConverter(model);
        FunctionImplDto implDto = converter.toDto(model);
        // The model id is set on the result after the converter runs, so the DTO carries the id
        // whether or not the chosen converter copied it.
        implDto.setId(model.getId());
        return implDto;
    }

    private FunctionImplConverter getConverter(FunctionImpl model) {
        // If no converter matches, an IllegalStateException with no message is thrown, for example
        // for a FunctionImpl subtype that no bean accepts.
        return availableImplementationConverters.stream()
                .filter(conv -> conv.isApplicable(model))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    private FunctionImplConverter getConverter(FunctionImplDto dto) {
        return availableImplementationConverters.stream()
                .filter(conv -> conv.isApplicable(dto))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    public FunctionImpl toModel(FunctionImplDto dto) {
        FunctionImplConverter converter = getConverter(dto);
        return converter.toModel(dto);
    }


}

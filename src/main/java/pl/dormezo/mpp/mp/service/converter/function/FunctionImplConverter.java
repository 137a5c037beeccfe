/*
 * Contract for per-language function converters: a caller asks isApplicable with a model or a DTO,
 * then converts that one kind in either direction.
 */
package pl.dormezo.mpp.mp.service.converter.function;

import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

interface FunctionImplConverter {

    boolean isApplicable(FunctionImpl functionImpl);

    boolean isApplicable(FunctionImplDto functionImplDto);

    FunctionImplDto toDto(FunctionImpl model);

    FunctionImpl toModel(FunctionImplDto dto);
}

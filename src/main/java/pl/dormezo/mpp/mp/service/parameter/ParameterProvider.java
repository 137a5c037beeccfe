/*
 * Looks up a parameter entity by id through the repository and turns it into a DTO with the
 * converter, all inside a read-only transaction.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;

@Component
public class ParameterProvider {
    private final ParameterRepository parameterRepository;
    private final ParameterConverter paramConverter;

    @Autowired
    public ParameterProvider(ParameterRepository parameterRepository, ParameterConverter paramConverter) {
        this.parameterRepository = parameterRepository;
        this.paramConverter = paramConverter;
    }

    /**
     * Returns {@link ParameterDto} based on Parameter entity
     *
     * @param pid id
     * @return ParameterDto
     */
    @Transactional(readOnly = true)
    public Optional<ParameterDto> getFreshInstance(int pid) {
        // Optional.map runs the converter only when findById found a row, so an unknown id gives
        // an empty Optional instead of null or an exception.
        return parameterRepository.findById(pid).map(paramConverter::toDto);
    }
}

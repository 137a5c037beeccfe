/*
 * Declares the conversion of a work session element entity into its api form.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

public interface WorkSessionElementMapper {

    WorkSessionElement toDto(WorkSessionElementJPA model);
}

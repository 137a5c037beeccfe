/*
 * Maps a persisted work session and its elements into the API work-session object. The header
 * fields are copied first, then each element is mapped on its own and appended.
 */
package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class WorkSessionConverter extends AbstractModelConverter<WorkSessionJPA, WorkSession> {

    @Override
    public WorkSession toDto(WorkSessionJPA model) {
        if (model == null) {
            return null;
        }
        final WorkSession dto = toDtoHeader(model);
        // A null element list gives a session with no added elements instead of failing.
        if (model.getElements() != null) {
            for (WorkSessionElementJPA e : model.getElements()) {
                WorkSessionElement workSessionElement = MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(e);
                // Elements are added in the order that the model's collection iterates them.
                dto.addElement(workSessionElement);
            }
        }
        return dto;
    }

    /**
     * getId() must be non-null, because intValue() is called on it directly.
     */
    WorkSession toDtoHeader(WorkSessionJPA model) {
        return new WorkSession(
                model.getId().intValue(),
                model.getStartDate(),
                model.getEndDate(),
                model.getStatus(),
                model.getUserName(),
                model.getDescription(),
                model.isRemoteSession()
        );
    }
}

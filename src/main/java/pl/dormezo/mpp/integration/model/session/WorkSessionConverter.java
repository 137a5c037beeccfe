/*
 * Turns a WorkSession model into the work session response. It copies the scalar fields through
 * the builder and converts the element list with WorkSessionElementConverter.
 */
package pl.dormezo.mpp.integration.model.session;

import static pl.dormezo.mpp.integration.model.session.HyperonApiWorkSessionResponseBuilder.hyperonApiWorkSessionResponse;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class WorkSessionConverter extends AbstractModelConverter<WorkSession, HyperonApiWorkSessionResponse> {

    @Override
    public HyperonApiWorkSessionResponse toDto(WorkSession model) {
        // A null model gives a null response instead of an exception.
        if (model == null) {
            return null;
        }
        // The order of the with* calls has no effect, because build() reads all values at the end.
        // The model's element list must not be null, since the element converter iterates over it.
        return hyperonApiWorkSessionResponse()
                .withId(model.getId())
                .withStartDate(model.getStartDate())
                .withEndDate(model.getEndDate())
                .withUserName(model.getUserName())
                .withDescription(model.getDescription())
                .withRemote(model.isRemote())
                .withStatus(model.getStatus())
                .withWorkSessionElementResponses(new WorkSessionElementConverter().toDto(model.getElements()))
                .build();
    }
}

/*
 * Turns WorkSession elements into element responses. The list method loops over the models and
 * passes each one to a private mapper, which copies twelve properties into
 * WorkSessionElementResponseBuilder and builds the result.
 */
package pl.dormezo.mpp.integration.model.session;

import static pl.dormezo.mpp.integration.model.session.WorkSessionElementResponseBuilder.hyperonApiWorkSessionElementDto;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class WorkSessionElementConverter extends AbstractModelConverter<WorkSessionElement, WorkSessionElementResponse> {

    /**
     * Returns a new list in the same order as the input, so three models give three responses at
     * matching positions. The enhanced for loop needs a non-null list, and each element must be
     * non-null because convert calls getters on it.
     */
    public List<WorkSessionElementResponse> toDto(List<WorkSessionElement> models) {
        List<WorkSessionElementResponse> elements = new ArrayList<>();
        for (WorkSessionElement element : models) {
            elements.add(convert(element));
        }
        return elements;
    }

    /**
     * Copies each property with the matching builder method, twelve in all. Any property left out
     * here stays at its builder default in the response.
     */
    private WorkSessionElementResponse convert(WorkSessionElement workSessionElement) {
        return hyperonApiWorkSessionElementDto()
                .withId(workSessionElement.getId())
                .withSessionId(workSessionElement.getSessionId())
                .withCreateDate(workSessionElement.getCreateDate())
                .withOperationDate(workSessionElement.getOperationDate())
                .withOperation(workSessionElement.getOperation())
                .withElementCode(workSessionElement.getElementCode())
                .withElementId(workSessionElement.getElementId())
                .withElementType(workSessionElement.getElementType())
                .withRegionVersionId(workSessionElement.getRegionVersionId())
                .withRegion(workSessionElement.getRegion())
                .withBaseElementId(workSessionElement.getBaseElementId())
                .withGroupId(workSessionElement.getGroupId())
                .build();
    }
}

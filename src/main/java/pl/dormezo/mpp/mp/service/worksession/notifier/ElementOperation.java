package pl.dormezo.mpp.mp.service.worksession.notifier;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

/** One operation of a published session on an element. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElementOperation {

    private int sessionId;
    private MpOperation operation;
}

package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Element operation logs of the publications not yet delivered to one URL. */
@Data
public class SessionOperationLog {

    private List<ElementOperationLog> elements = new ArrayList<>();

    /** Operations on an element already logged are appended to its log. */
    public void addOperations(List<ElementOperationLog> logs) {
        for (ElementOperationLog log : logs) {
            elements.stream().filter(e -> e.isSameElement(log)).findFirst()
                    .ifPresentOrElse(e -> e.getOperations().addAll(log.getOperations()), () -> elements.add(log));
        }
    }
}

/*
 * Lombok data holder for one work session: its time span, status, user name, description, remote
 * flag and the list of its elements.
 */
package pl.dormezo.mpp.integration.model.session;

import java.util.Date;
import java.util.List;

import lombok.Data;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

/**
 * Work session details with its elements.
 */
@Data
public class HyperonApiWorkSessionResponse {
    private int id;
    private Date startDate;
    private Date endDate;
    private WorkSessionStatus status;
    private String userName;
    private String description;
    private boolean remote;
    private List<WorkSessionElementResponse> workSessionElementResponses;
}

package pl.dormezo.mpp.mp.service.worksession.notifier;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Input of a stored notification action; the password is not stored, it is read from the settings when sending. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublishNotificationData {

    private String urlWithoutPassword;
    private SessionOperationLog operationLog;
}

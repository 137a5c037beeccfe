/*
 * Looks up every expired remote work session through the DAO and rejects each one through the work
 * session service. The sessions are rejected one at a time, each with a fixed reason text.
 */
package pl.dormezo.mpp.mp.service.job.reject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Rejects remote work sessions that have expired.
 */
@Service
public class ExpiredRemoteSessionRejectService {

    private static final Logger log = LoggerFactory.getLogger(ExpiredRemoteSessionRejectService.class);

    private final WorkSessionDao workSessionDao;
    private final WorkSessionService workSessionService;

    @Autowired
    public ExpiredRemoteSessionRejectService(WorkSessionDao workSessionDao, WorkSessionService workSessionService) {
        this.workSessionDao = workSessionDao;
        this.workSessionService = workSessionService;
    }

    /**
     * An empty result does nothing. No exception is caught, so if one rejection throws, the
     * remaining sessions are left unrejected in this call.
     */
    public void rejectExpiredRemoteSessions() {
        List<WorkSessionJPA> expiredSessions = workSessionDao.getExpiredRemoteSessions();
        for (WorkSessionJPA expiredSession : expiredSessions) {
            // The profile code is read again on each pass, so every rejection is recorded under
            // the profile that is current for the calling thread.
            workSessionService.rejectWorkSession(expiredSession.getId(),
                    "Auto rejected: session expired", LoginHelper.getCurrentProfileCode());
            // Logged only after the rejection call returns, so the message appears only for
            // sessions that were actually rejected.
            log.debug("expired remote session " + expiredSession.getId() + " rejected");
        }
    }
}

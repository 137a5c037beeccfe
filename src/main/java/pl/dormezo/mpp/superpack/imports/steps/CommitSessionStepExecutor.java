/*
 * Publishes the current work session as one step of a pack import. The node is first bound into
 * nodeObject, whose description and error policies drive the rest of the step. The session is then
 * fetched and its region version check is asked for. Publishing happens only when a session exists
 * and that check is valid. Each outcome is recorded through the shared import status under
 * STEP_NAME.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionEditionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.CommitSession;

/**
 * Publishes the current work session under the profile from the login context.
 */
public class CommitSessionStepExecutor extends AbstractSuperpackStepExecutor<CommitSession> {

    private static final Logger log = LoggerFactory.getLogger(CommitSessionStepExecutor.class);

    /**
     * Key under which finish, error and warning entries for this step are recorded.
     */
    public static final String STEP_NAME = "commitSession";

    CommitSessionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                              IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void execute(Node node) {
        try {
            // Must run first: it fills nodeObject, which the later lines and the catch block read.
            nodeToObject(node, CommitSession.class);
            WorkSessionService workSessionService = serviceProvider.getWorkSessionService();
            WorkSession workSession = workSessionService.getWorkSession(false);
            // A null session is not an error here: only a warning is added, and the step is not
            // marked finished.
            if (workSession != null) {
                RegionVersionEditionValidationResult validationResult = serviceProvider.getRegionVersionService()
                        .isRegionVersionEditionDisabled(workSession.getId());

                // Publishing happens only when the region version check for this session passes.
                // Otherwise the business error policy decides, and the step is never marked
                // finished.
                if (validationResult.isValid()) {
                    // Progress of the publish goes to a FakeProcessProgressListener, not to the
                    // listeners given to the constructor. If this call throws, markFinished below
                    // is skipped.
                    serviceProvider.getFacade().publishWorkSession(getCurrentProfileCode(), workSession.getId(),
                            nodeObject.getDescription(), null, new FakeProcessProgressListener());
                    markFinished(STEP_NAME);
                } else {
                    breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME,
                            message("superpack.commitSession.regionsInvalid"));
                }
            } else {
                // The warning is added straight to spImportStatus and bypasses both error
                // policies, so even a STOP policy does not halt the import here.
                spImportStatus.addWarning(message("superpack.commitSession.noActiveSession"));
            }

        } catch (JAXBException e) {
            log.error("", e);
            // A node that cannot be bound is judged by the system error policy, not the business
            // one.
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

}

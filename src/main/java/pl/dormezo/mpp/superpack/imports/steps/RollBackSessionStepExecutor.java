/*
 * Rejects the current work session when a rollBackSession pack node runs. execute parses the node
 * into nodeObject, asks WorkSessionService for the session, rejects it with the node's description
 * under the current profile code and marks the step finished. With no session, it only adds a
 * warning to the shared import status.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * Rejects the current work session using the description from the pack node.
 */
public class RollBackSessionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.RollBackSession> {

    private static final Logger log = LoggerFactory.getLogger(RollBackSessionStepExecutor.class);

    public static final String STEP_NAME = "rollBackSession";

    RollBackSessionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            // Parsing fills nodeObject, which the description and onSystemError reads below depend
            // on.
            nodeToObject(node, MppPack.RollBackSession.class);
            WorkSessionService workSessionService = serviceProvider.getWorkSessionService();
            WorkSession workSession = workSessionService.getWorkSession(false);
            // A null session means there is nothing to reject.
            if (workSession != null) {
                // The session is rejected under the current profile code.
                workSessionService.rejectWorkSession(workSession.getId(), nodeObject.getDescription(), getCurrentProfileCode());
                markFinished(STEP_NAME);
            } else {
                // A missing session is only a warning: the step is not marked finished and no
                // error policy applies.
                spImportStatus.addWarning(Messages.message("superpack.commitSession.noActiveSession"));
            }
        } catch (JAXBException e) {
            log.error("", e);
            // A read failure is handed to the node's onSystemError policy, which chooses between
            // stopping the import and only recording the error.
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}

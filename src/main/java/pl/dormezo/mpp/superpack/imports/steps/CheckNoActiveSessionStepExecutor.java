/*
 * Stops or flags the import while the work session service reports an active session, and
 * otherwise marks the step finished.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.CheckNoActiveSession;

public class CheckNoActiveSessionStepExecutor extends AbstractSuperpackStepExecutor<CheckNoActiveSession> {

    private static final Logger log = LoggerFactory.getLogger(CheckNoActiveSessionStepExecutor.class);

    public static final String STEP_NAME = "checkNoActiveSession";


    CheckNoActiveSessionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                     IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void execute(Node node) {
        try {
            nodeToObject(node, CheckNoActiveSession.class);
            // If a session is active under a non-STOP policy, the error is recorded and execution
            // goes on to markFinished, so the step gets both an error and a done entry.
            if (serviceProvider.getWorkSessionService().isActiveSession()) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, nodeObject.getMessage());
            }
            markFinished(STEP_NAME);
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}

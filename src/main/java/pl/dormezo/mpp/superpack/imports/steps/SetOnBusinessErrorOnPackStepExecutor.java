/*
 * Handles the pack step that sets a default business-error policy for the whole pack. It parses
 * the step node and stores the chosen policy's value on the shared PackNodes object. That object
 * also supplied this executor's profile code at construction. A node that cannot be parsed is
 * handled through its own system-error policy.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class SetOnBusinessErrorOnPackStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetOnBusinessErrorOnPack> {
    private static final Logger log = LoggerFactory.getLogger(SetOnBusinessErrorOnPackStepExecutor.class);

    public static final String STEP_NAME = "setOnBusinessErrorOnPack";

    /**
     * Shared pack state that receives the policy and also supplies the profile code passed to the
     * base constructor.
     */
    private PackNodes packNodes;


    SetOnBusinessErrorOnPackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                         IntegerProgressListener detailProgressListener,
                                         PackNodes packNodes) {
        super(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
        this.packNodes = packNodes;
    }


    @Override
    protected void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetOnBusinessErrorOnPack.class);
            // value() yields the policy's string form, which is what packNodes stores; this step
            // itself records no finished status.
            packNodes.setBusinessErrorOnPack(nodeObject.getDefaultValue().value());
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}

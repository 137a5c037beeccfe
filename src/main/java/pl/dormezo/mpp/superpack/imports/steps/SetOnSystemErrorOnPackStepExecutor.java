/*
 * Reads the error-handling element of a pack import step and records its default value on the
 * PackNodes instance handed in, so later steps that share that PackNodes can read the setting. The
 * constructor takes the profile code from the same PackNodes. When the element cannot be bound,
 * the failure is logged and passed to the system-error handling of the base class.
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

public class SetOnSystemErrorOnPackStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetOnSystemErrorOnPack> {

    private static final Logger log = LoggerFactory.getLogger(SetOnSystemErrorOnPackStepExecutor.class);

    public static final String STEP_NAME = "setOnSystemErrorOnPack";

    private PackNodes packNodes;

    SetOnSystemErrorOnPackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                       IntegerProgressListener detailProgressListener, PackNodes packNodes) {
        super(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
        this.packNodes = packNodes;
    }

    @Override
    protected void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetOnSystemErrorOnPack.class);
            // nodeToObject fills nodeObject from the DOM node, so it must run before the default
            // value is read here.
            packNodes.setSystemErrorOnPack(this.nodeObject.getDefaultValue().value());
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), "setOnSystemErrorOnPack", Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }
}

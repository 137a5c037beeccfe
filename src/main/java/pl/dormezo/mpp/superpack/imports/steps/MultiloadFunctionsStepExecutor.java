/*
 * Expands a multi-function-load step into one function load per listed file. The base class drives
 * the run with the region, versions and files read from the parsed node, calling executeLoad for
 * each file. executeLoad wraps the file and both error policies in a LoadFunctions element and
 * converts it back to a DOM node. It then runs a new LoadFunctionsStepExecutor on that node with
 * this step's import status, so all sub-loads report into one status.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class MultiloadFunctionsStepExecutor extends AbstractMultiloadStepExecutor<MppPack.MultiLoadFunctions> {
    public static final String STEP_NAME = "multiLoadFunctions";

    public MultiloadFunctionsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void nodeToObject(Node node) throws JAXBException {
        nodeToObject(node, MppPack.MultiLoadFunctions.class);
    }

    @Override
    protected ErrorType getOnSystemError() {
        return nodeObject.getOnSystemError();
    }

    @Override
    protected ErrorType getOnBusinessError() {
        return nodeObject.getOnBusinessError();
    }

    @Override
    protected String getRegion() {
        return nodeObject.getRegion();
    }

    @Override
    protected String[] getVersions() {
        // Items are split on commas and not trimmed, so "a, b" gives "a" and " b"; trailing empty
        // items are dropped by String.split.
        return nodeObject.getVersions().split(",");
    }

    @Override
    protected String[] getFiles() {
        return nodeObject.getFiles().split(",");
    }

    @Override
    protected void executeLoad(String file) {
        MppPack.LoadFunctions element = new MppPack.LoadFunctions();
        element.setFile(file);
        element.setOnBusinessError(getOnBusinessError());
        element.setOnSystemError(getOnSystemError());

        Node node = objectToNode(element);
        LoadFunctionsStepExecutor executor = new LoadFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener, getCurrentProfileCode());
        // The sub-executor writes into this step's status object, so its results are counted
        // together with the other files.
        executor.setImportStatus(spImportStatus);
        // The zip path is the base class's fullPath joined with the file name by a slash.
        executor.setZipFileFullPath(fullPath + "/" + file);
        executor.execute(node);
    }


    @Override
    protected String getName() {
        return STEP_NAME;
    }
}

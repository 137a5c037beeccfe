/*
 * Expands a multi-parameter-load step into one parameter load per listed file. The base class
 * drives the run with the region, versions and files read from the parsed node, calling
 * executeLoad for each file. executeLoad wraps the file and both error policies in a LoadParams
 * element and converts it to a DOM node. It then runs a new LoadParametersStepExecutor on that
 * node with this step's status, so all sub-loads report into one status.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class MultiloadParamsStepExecutor extends AbstractMultiloadStepExecutor<MppPack.MultiLoadParams> {
    public static final String STEP_NAME = "multiLoadParams";

    public MultiloadParamsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void nodeToObject(Node node) throws JAXBException {
        nodeToObject(node, MppPack.MultiLoadParams.class);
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
        // Splits on commas without trimming, so "1, 2" gives "1" and " 2"; String.split drops
        // trailing empty items.
        return nodeObject.getVersions().split(",");
    }

    @Override
    protected String[] getFiles() {
        return nodeObject.getFiles().split(",");
    }

    @Override
    protected void executeLoad(String file) {
        MppPack.LoadParams element = new MppPack.LoadParams();
        element.setFile(file);
        element.setOnBusinessError(getOnBusinessError());
        element.setOnSystemError(getOnSystemError());

        Node node = objectToNode(element);
        LoadParametersStepExecutor loadParamExecutor = new LoadParametersStepExecutor(serviceProvider, progressListener, detailProgressListener, getCurrentProfileCode());
        // Sharing spImportStatus makes every per-file load count toward this step's single status.
        loadParamExecutor.setImportStatus(spImportStatus);
        // The file name is appended to fullPath from the base class with a slash separator.
        loadParamExecutor.setZipFileFullPath(fullPath + "/" + file);
        loadParamExecutor.execute(node);
    }

    @Override
    protected String getName() {
        return STEP_NAME;
    }
}

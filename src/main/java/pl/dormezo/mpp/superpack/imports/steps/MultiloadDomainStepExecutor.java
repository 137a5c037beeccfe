/*
 * Expands a multi-domain-load step into one domain load per listed file. The base class drives the
 * run with the region, versions and files read from the parsed node, calling executeLoad for each
 * file. executeLoad builds a LoadDomain element that carries over the remove-not-in-file flag and
 * both error policies. It turns that element back into a DOM node and runs a fresh
 * LoadDomainStepExecutor on it, sharing this step's import status so every sub-load reports into
 * one place.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class MultiloadDomainStepExecutor extends AbstractMultiloadStepExecutor<MppPack.MultiLoadDomain> {
    public static final String STEP_NAME = "multiLoadDomain";
    static final String COMMA = ",";

    public MultiloadDomainStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void nodeToObject(Node node) throws JAXBException {
        nodeToObject(node, MppPack.MultiLoadDomain.class);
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
        // Splits on commas without trimming, so "1.0, 2.0" yields "1.0" and " 2.0"; String.split
        // also drops trailing empty items, so "1.0," yields just "1.0".
        return nodeObject.getVersions().split(COMMA);
    }

    @Override
    protected String[] getFiles() {
        return nodeObject.getFiles().split(COMMA);
    }

    @Override
    protected void executeLoad(String file) {
        MppPack.LoadDomain element = new MppPack.LoadDomain();
        element.setRemoveNotInFile(nodeObject.isRemoveNotInFile());
        element.setFile(file);
        element.setOnBusinessError(getOnBusinessError());
        element.setOnSystemError(getOnSystemError());

        Node node = objectToNode(element);
        LoadDomainStepExecutor executor = new LoadDomainStepExecutor(serviceProvider, progressListener, detailProgressListener, getCurrentProfileCode());
        // Passing this step's status object means each sub-load's results accumulate in the same
        // status rather than a separate one.
        executor.setImportStatus(spImportStatus);
        // Each file name is resolved against fullPath, the pack location held by the base class.
        executor.setZipFileFullPath(fullPath + "/" + file);
        executor.execute(node);
    }

    @Override
    protected String getName() {
        return STEP_NAME;
    }
}

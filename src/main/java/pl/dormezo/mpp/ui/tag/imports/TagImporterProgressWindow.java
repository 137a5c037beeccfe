/*
 * Progress dialog for importing tags from an uploaded file: initMassImporter builds a
 * MassTagImporter from the base window's uploadedFilename plus the import facade and result
 * handler passed to the constructor.
 */
package pl.dormezo.mpp.ui.tag.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.tag.MassTagImporter;
import pl.dormezo.mpp.imports.tag.TagImportFacade;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class TagImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final Logger log = LoggerFactory.getLogger(TagImporterProgressWindow.class);

    private static final long serialVersionUID = -6141631837947375710L;

    private transient ImportResultHandler handler;
    private transient TagImportFacade importFacade;

    public TagImporterProgressWindow(TagImportFacade importFacade, ImportResultHandler handler) {
        super(Messages.message("parametrization.tags.import.progressPopup.title"));
        this.importFacade = importFacade;
        this.handler = handler;
    }

    @Override
    protected MassImporter initMassImporter() {
        // uploadedFilename is inherited state that is read when this factory method runs, so the
        // importer gets whichever file name the base window holds at that moment.
        return new MassTagImporter(uploadedFilename, importFacade, handler);
    }
}

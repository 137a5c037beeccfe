/*
 * Imports a superpack from the admin GUI. The base importer runs the import; this subclass only
 * substitutes GuiPackNodes, which receives the progress listeners, the GUI service provider, the
 * uploaded filename and the profile code.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import pl.dormezo.mpp.superpack.imports.AbstractSuperpackImporter;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;

public abstract class AbstractSuperpackGuiImporter extends AbstractSuperpackImporter {
    public AbstractSuperpackGuiImporter(SuperpackFile superpackFile, GuiServiceProvider serviceProvider) {
        super(superpackFile, serviceProvider);
    }

    /**
     * The constructor accepts only a GuiServiceProvider, so this cast matches what was passed to
     * it.
     */
    @Override
    protected PackNodes createPackNodes(String currentProfileCode) {
        // Overridden to return GuiPackNodes, which notifies the GUI after execution
        return new GuiPackNodes(
                initProgressListener(), initDetailProgressListener(), (GuiServiceProvider) serviceProvider,
                superpackFile.getUploadedFilename(), currentProfileCode);
    }
}

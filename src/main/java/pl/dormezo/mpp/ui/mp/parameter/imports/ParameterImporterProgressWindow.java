/*
 * Runs a mass import of parameters from an uploaded file in a progress window. When the import
 * starts, initMassImporter creates a MassParameterImporter from the uploaded file name, result
 * handler, service provider and profile code. It can optionally narrow that importer to a single
 * parameter code. Of the two constructors, one takes a parameter code and one leaves it null.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Definiuje okno postępu procesu wgrywania plików dla parametrów.
 * Odpowiedzialne za wyświetlanie informacji o przebiegu importu jak i przygotowanie procesu importu.
 * Dziedziczy cechy po klasie {@link AbstractFileImporterProgressWindow}
 */
public class ParameterImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final long serialVersionUID = 8257915077300639462L;
    private String parameterCode;
    private String currentProfileCode;
    private transient ImportResultHandler handler;
    private final MassParameterServiceProvider serviceProvider;



    /**
     * Delegates all shared setup to the three-argument constructor and only then records the
     * parameter code.
     */
    public ParameterImporterProgressWindow(String parameterCode,
                                           ImportResultHandler handler, MassParameterServiceProvider serviceProvider, String currentProfileCode) {
        this(handler, serviceProvider, currentProfileCode);
        this.parameterCode = parameterCode;
    }

    /**
     * Leaves parameterCode null, so the importer receives no parameter code.
     */
    public ParameterImporterProgressWindow(ImportResultHandler handler, MassParameterServiceProvider serviceProvider, String currentProfileCode) {
        super(Messages.message("parametrization.parameters.import.progressWindow.title"));
        this.handler = handler;
        this.serviceProvider = serviceProvider;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    protected MassImporter initMassImporter() {
        // withParameterCode receives null when this window was built without a code.
        return new MassParameterImporter(uploadedFilename, handler, serviceProvider, currentProfileCode).withParameterCode(parameterCode);
    }
}

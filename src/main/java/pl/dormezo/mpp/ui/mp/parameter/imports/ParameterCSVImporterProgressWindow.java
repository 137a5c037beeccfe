/*
 * Runs a parameter import from a CSV file in a progress window that also asks the user for the
 * column delimiter. addExtraParameters adds a labelled delimiter text field to the window's
 * layout, prefilled with "|". When the import starts, initMassImporter builds a
 * CSVParameterImporter from the target parameter, the uploaded file name, the import services, the
 * result handler and the profile code, then passes it the delimiter typed at that moment.
 * addExtraParameters must run before initMassImporter, because until then the delimiter field is
 * null. Results are rendered by CsvParameterImportResultProvider.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.CsvParameterImportResultProvider;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultComponentsProvider;

/**
 * Definiuje okno postępu procesu importu plików.
 * Odpowiedzialne za wyświetlanie informacji o przebiegu importu jak i przygotowanie procesu importu.
 * Dziedziczy cechy po klasie {@link AbstractFileImporterProgressWindow}
 */
public class ParameterCSVImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final long serialVersionUID = 8257915077300639462L;
    private final transient ParameterDto parameter;
    private transient ParameterEntryExcelImportService excelImportService;
    private transient ImportResultHandler handler;
    private transient ParameterImportFacade facade;
    /**
     * Created only in addExtraParameters and read in initMassImporter, so it stays null until the
     * layout has been built.
     */
    private TextField delimiter;
    private String currentProfileCode;


    public ParameterCSVImporterProgressWindow(ParameterDto parameterDto,
                                              ParameterEntryExcelImportService excelImportService,
                                              ParameterImportFacade facade, ImportResultHandler handler, String currentProfileCode) {
        super(Messages.message("parametrization.parameters.import.progressWindow.title"));
        this.excelImportService = excelImportService;
        this.facade = facade;
        this.handler = handler;
        this.parameter = parameterDto;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    protected MassImporter initMassImporter() {
        // uploadedFilename is inherited from the base window and holds the name of the file the
        // user uploaded.
        CSVParameterImporter importer = new CSVParameterImporter(parameter, uploadedFilename, excelImportService, facade, handler, currentProfileCode);
        // The delimiter is copied once, here, so edits made after the import has started do not
        // reach the importer.
        importer.setDelimiter(delimiter.getValue());
        return importer;
    }

    @Override
    protected void addExtraParameters(VerticalLayout layout){
        HorizontalLayout horizontal = new HorizontalLayout();
        horizontal.addComponent(new Label(Messages.message("parametrization.parameters.csv.delimiter.label")));
        delimiter = new TextField();
        // Allows a delimiter of up to three characters; the 50 px width is sized for that short
        // value.
        delimiter.setMaxLength(3);
        delimiter.setWidth(50f, Sizeable.Unit.PIXELS);
        // Prefilled so that an import started without touching the field uses "|" as the
        // separator.
        delimiter.setValue("|");
        horizontal.addComponent(delimiter);
        layout.addComponent(horizontal);
    }

    @Override
    protected ImportResultComponentsProvider getImportResultComponentProvider() {
        return new CsvParameterImportResultProvider();
    }

}

package pl.dormezo.mpp.ui.test;

import com.vaadin.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.utils.FileName;

/**
 * Abstraction for report file exporting.
 */
public abstract class AbstractFileResource implements StreamResource.StreamSource {

    private static final String XLSX_FILE_EXTENSION = "xlsx";

    private ToleranceComponent toleranceComponent;
    /**
     * Not serialized along with the resource.
     */
    private transient BaseTestPresenter baseTestPresenter;

    public AbstractFileResource(ToleranceComponent toleranceComponent, BaseTestPresenter baseTestPresenter) {
        this.toleranceComponent = toleranceComponent;
        this.baseTestPresenter = baseTestPresenter;
    }

    /**
     * @return file name base
     */
    public abstract String getFileName();

    /**
     * @return file name built from the base with the xlsx extension (used for export)
     */
    String generateFileName() {
        // The base name comes from the subclass. The extension is always xlsx.
        return FileName.get(getFileName(), null, XLSX_FILE_EXTENSION);
    }

    /**
     * Returns stream with export data.
     * @return inputStream with data.
     */
    public InputStream getStream() {
        // The whole export is written into memory first and then handed out as a new stream.
        // Tolerance and verification type are read on each call, so a download uses the component
        // values current at that time.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baseTestPresenter.exportTestCasesWithResults(baos,
                new TestElementReaderWriterConfig(toleranceComponent.getVerificationType())
                        .withTolerance(toleranceComponent.getTolerance()));
        return new ByteArrayInputStream(baos.toByteArray());
    }
}

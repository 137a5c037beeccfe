/*
 * Carries the security context, files provider, file name prefix and file type as one value for
 * export code. All four fields are final and set only by the constructor, so the object holds the
 * same four references for its whole life and offers getters only.
 */
package pl.dormezo.mpp.util.ui;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FilesProvider;

public class ExportParameter {

    private final SecurityContext sc;
    private final FilesProvider filesProvider;
    private final String filePrefix;
    private final BasicExporter.FileType fileType;

    public SecurityContext getSc() {
        return sc;
    }

    public FilesProvider getFilesProvider() {
        return filesProvider;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public BasicExporter.FileType getFileType() {
        return fileType;
    }

    public ExportParameter(SecurityContext sc, FilesProvider filesProvider, String filePrefix, BasicExporter.FileType fileType) {
        this.sc = sc;
        this.filesProvider = filesProvider;
        this.filePrefix = filePrefix;
        this.fileType = fileType;
    }

}

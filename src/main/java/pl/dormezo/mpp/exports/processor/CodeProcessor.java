/*
 * Writes a list of codes to one temporary text file in a given directory and returns that file's
 * name. It implements FilesProvider, but the progress listener and cancellation are accepted and
 * ignored. A call therefore either runs to completion or fails with an UncheckedIOException.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.FilesProvider;

public class CodeProcessor implements FilesProvider {

    private static final Logger log = LoggerFactory.getLogger(CodeProcessor.class);
    private final List<String> exportedCode;
    private final String prefix;

    public CodeProcessor(List<String> exportedCode, String prefix) {
        this.prefix = prefix;
        this.exportedCode = exportedCode;
    }

    /**
     * Writes all codes to a single file, one per line with the platform separator, in the default
     * charset. dirPath must end with a separator. A write error is logged and rethrown as an
     * UncheckedIOException.
     */
    @Override
    public List<String> processFile(String dirPath) {
        List<String> createdFiles = new ArrayList<>();
        String content = StringUtils.join(exportedCode, System.getProperty("line.separator"));

        // The name combines the prefix, a fixed "-codes-tmp" part, the FileName time component and
        // a txt extension.
        String filename = FileName.name(prefix + "-codes-tmp").time().ext("txt").get();
        String fileFullPath = dirPath + filename;
        try (FileOutputStream fos = new FileOutputStream(fileFullPath)) {
            IOUtils.write(content, fos, Charset.defaultCharset());
        } catch (IOException e) {
            log.error("", e);
            throw new UncheckedIOException(e);
        }
        // The list holds the bare file name, not the full path. An empty code list still yields
        // one empty file.
        createdFiles.add(filename);
        return createdFiles;
    }

    /**
     * No progress is reported, because the whole content is written in a single call.
     */
    @Override
    public void setProcessProgressListener(ProcessProgressListener progressListener) {
    }

    /**
     * There is nothing to stop; a running write cannot be cancelled.
     */
    @Override
    public void cancel() {
    }
}

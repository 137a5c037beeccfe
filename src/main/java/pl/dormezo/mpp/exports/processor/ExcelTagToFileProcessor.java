/*
 * Writes the given tags to one xlsx file, one row per tag, under a header and styles that
 * ExcelTagExporter sets up; the file name prefix comes from a localized message. Each tag advances
 * the progress listener once, so howManyPositions equals the tag count. setCancelled raises a
 * volatile flag that the loop checks before each tag; once it is set, the export stops with
 * InterruptedException.
 */
package pl.dormezo.mpp.exports.processor;

import pl.dormezo.mpp.utils.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.ExcelTagExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.FileName;

public class ExcelTagToFileProcessor implements ReportToFileProcessor {
    private static final Logger log = LoggerFactory.getLogger(ExcelTagToFileProcessor.class);

    private final Collection<TagDto> activeTags;
    /**
     * Volatile, so a value set by another thread is seen by the loop in createReportAsFile.
     */
    private volatile boolean cancelled = false;

    public ExcelTagToFileProcessor(Collection<TagDto> activeTags) {
        this.activeTags = activeTags;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener, String currentProfileCode) throws IOException, InterruptedException {
        log.info("starting tag export");
        List<String> createdFiles = new ArrayList<>();
        String filenamePrefix = Messages.message("parametrization.tags.excel.filenamePrefix");
        String filename = FileName.get(filenamePrefix, null, "xlsx");
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            log.debug("tag export: adding file: " + filename);
            final ExcelTagExporter exporter = new ExcelTagExporter();
            // Must run before any row is added. finish is then called once per export, either
            // after the loop or from processTags on cancellation.
            exporter.initWithStyleAndHeader(out);
        
            for (TagDto tag: activeTags) {
                processTags(progressListener, exporter, tag);
            }
        
            exporter.finish();
        }
        createdFiles.add(filename);
        
        log.info("tag export ended");
        return createdFiles;
    }

    private void processTags(ProgressListener progressListener, final ExcelTagExporter exporter, TagDto tag) throws InterruptedException {
        // Checked before each tag. If a cancel arrives while the second of five tags is being
        // written, the third tag is never added, finish still runs, and InterruptedException
        // leaves createReportAsFile, so no file name is returned.
        if (cancelled) {
            exporter.finish();
            throw new InterruptedException();
        }

        addTagToExporter(progressListener, exporter, tag);
    }

    private void addTagToExporter(ProgressListener progressListener, final ExcelTagExporter exporter, TagDto tag) {
        progressListener.nextFile(tag.getName());
        exporter.addTagAsNewRow(tag);
    }

    @Override
    public int howManyPositions() {
        return activeTags.size();
    }

    @Override
    public void setCancelled() {
        cancelled = true;
    }

    @Override
    public String getFileName() {
        return "";
    }
    
    @Override
    public boolean isMultiProgress() {
        // True only for two or more tags; an empty or single-tag export reports as single
        // progress.
        return activeTags.size() > 1;
    }
}

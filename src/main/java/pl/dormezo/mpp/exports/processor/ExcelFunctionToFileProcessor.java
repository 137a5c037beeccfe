/*
 * Exports a list of functions into one Excel workbook plus one implementation file per function,
 * all in a temporary directory. Each function id is resolved through FunctionExporter, added as a
 * row and its body written out. A failure for a single function is logged and stored in errorList,
 * so the remaining functions still export. Cancellation requested through setCancelled is checked
 * before each function, and the workbook name is added to the result after the implementation
 * files.
 */
package pl.dormezo.mpp.exports.processor;

import pl.dormezo.mpp.utils.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.ExcelFunctionExporter;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.exports.function.ExportErrorDetails;
import pl.dormezo.mpp.exports.function.WrongFunctionArgumentException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.FileName;

public class ExcelFunctionToFileProcessor implements ReportToFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExcelFunctionToFileProcessor.class);
    /**
     * Collects the implementation file names during the loop and the workbook name at the end. It
     * is never cleared, so a second call would keep the earlier names.
     */
    private List<String> createdFiles = new ArrayList<>();
    private List<Integer> paramIDs;
    private FunctionExporter presenter;
    private volatile boolean cancelled = false;
    /**
     * Replaced with a new list at each createReportAsFile call; getErrorList returns null before
     * the first call.
     */
    private List<ExportErrorDetails> errorList;

    public ExcelFunctionToFileProcessor(List<Integer> paramIDs, FunctionExporter presenter) {
        this.paramIDs = paramIDs;
        this.presenter = presenter;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener,
            String currentProfileCode) throws IOException, InterruptedException {

        log.info("starting function excel export");

        errorList = new ArrayList<>();
        String filenamePrefix = Messages.message("parametrization.functions.export.filenamePrefix");
        String filename = FileName.get(filenamePrefix, null, "xlsx");
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            log.info("adding file: {}", filename);

            ExcelFunctionExporter exporter = new ExcelFunctionExporter();
            exporter.initWithStyleAndHeader(out);

            for (Integer paramId : paramIDs) {
                // Throwing here leaves the try block, which closes the stream without addMark or
                // finish, and the workbook name is not added to createdFiles.
                if (cancelled) {
                    throw new InterruptedException();
                }

                // The function is loaded outside the inner try, so a failure to fetch it aborts
                // the whole export instead of being recorded in errorList.
                FunctionDto functionDto = presenter.getFunctionById(paramId);
                try {
                    exporter.addFunctionAsNewRow(functionDto);
                    exportFunctionFile(functionDto, tempFilesPath);
                    // Progress advances only for functions that exported without error.
                    progressListener.nextFile(functionDto.getName());
                } catch (WrongFunctionArgumentException ex) {
                    log.error("", ex);
                    errorList.add(ex.getError());
                } catch (Exception e) {
                    log.error("", e);
                    errorList.add(new ExportErrorDetails(functionDto.getName(), Messages.message("parametrization.functions.export.exception")));
                }
            }
            exporter.addMark();
            exporter.finish();
        }
        createdFiles.add(filename);
        return createdFiles;
    }

    @Override
    public int howManyPositions() {
        return paramIDs.size();
    }

    @Override
    public void setCancelled() {
        cancelled = true;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public boolean isMultiProgress() {
        return paramIDs.size() > 1;
    }

    public List<ExportErrorDetails> getErrorList() {
        return errorList;
    }

    private void exportFunctionFile(FunctionDto functionDto, String tempPath) throws IOException {
        String filename = FunctionImplementationFilesUtil.getFileName(functionDto);
        // The file is created even when there is no body, which gives an empty file under the
        // function's file name.
        try (FileOutputStream out = new FileOutputStream(new File(tempPath + filename))) {
            FunctionImplDto impl = functionDto.getImpl();
            if (doesFunctionHaveBody(impl)) {
                out.write(impl.getBody().getBytes(StandardCharsets.UTF_8));
            }
        }
        createdFiles.add(filename);
    }

    private boolean doesFunctionHaveBody(FunctionImplDto impl) {
        return impl != null && impl.getBody() != null;
    }

}

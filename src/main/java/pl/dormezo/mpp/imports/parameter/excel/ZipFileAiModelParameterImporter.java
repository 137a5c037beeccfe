/*
 * Imports one AI model parameter from an already opened zip archive. The first .xlsx entry holds
 * the parameter definition, and the first .onnx entry, if there is one, holds the model bytes. The
 * model bytes are read in full first. The spreadsheet stream then goes through the inherited
 * single-file import, whose callback extracts a parameter and model source pair, passes it to the
 * service and records the result in the inherited import status under the given file name.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;

@Slf4j
public class ZipFileAiModelParameterImporter extends ParameterExcelImportTemplate {

    private static final String EXCEL_FILE_EXTENSION = ".xlsx";
    private static final String AI_MODEL_FILE_EXTENSION = ".onnx";

    private final ZipFileAiModelParameterService zipFileAiModelParameterService;

    public ZipFileAiModelParameterImporter(ZipFileAiModelParameterService zipFileAiModelParameterService, ParameterExcelDataExtractor dataExcelExtractor, ExcelImportProperties importProperties) {
        super(dataExcelExtractor, importProperties);
        this.zipFileAiModelParameterService = zipFileAiModelParameterService;
    }

    /**
     * The order of the list decides which entries are used when several names match. The model is
     * read before the spreadsheet check, so if there is no .xlsx entry its bytes are read and
     * thrown away, and nothing is imported.
     */
    public void importAiModelParameter(ZipFile zipFile, List<ZipEntry> entries, String fileName, String currentProfileCode) throws IOException {
        Optional<byte[]> aiModelContent;
        Optional<ZipEntry> aiModelParameterDefinition = entries.stream().filter(this::isXlsxFile).findFirst();
        aiModelContent = entries.stream().filter(this::isAiModelFile).findFirst().map(entry -> readAiModelFile(zipFile, fileName, entry));

        if (aiModelParameterDefinition.isPresent()) {
            try (InputStream parameterDefinitionStream = zipFile.getInputStream(aiModelParameterDefinition.get())) {
                // If there is no .onnx entry, or reading it failed, the extractor gets null
                // instead of model bytes.
                super.importSingleFile(parameterDefinitionStream, fileName, data -> importAiModelParameter(fileName, data, currentProfileCode, aiModelContent.orElse(null)));
            }
        }
    }


    /**
     * This is a case-sensitive suffix check, so an entry such as "DEF.XLSX" does not match. The
     * same holds for the model check below.
     */
    private boolean isXlsxFile(ZipEntry e) {
        return e.getName().endsWith(EXCEL_FILE_EXTENSION);
    }

    private boolean isAiModelFile(ZipEntry e) {
        return e.getName().endsWith(AI_MODEL_FILE_EXTENSION);
    }

    private byte[] readAiModelFile(ZipFile zipFile, String fileName, ZipEntry entry) {
        try (InputStream aiModelStream = zipFile.getInputStream(entry)) {
            return aiModelStream.readAllBytes();
        } catch (IOException e) {
            // The fault records the underlying cause when there is one. Returning null makes the
            // mapped Optional empty, so the import continues without model bytes rather than
            // failing.
            addFault(fileName, (e.getCause() != null ? e.getCause() : e), e.getMessage());
            return null;
        }
    }

    /**
     * Runs as the callback of the inherited import, once the spreadsheet reader, config sheet id
     * and shared strings are ready in parameterExcelData.
     */
    private void importAiModelParameter(String filename, ParameterExcelData parameterExcelData, String currentProfileCode, byte[] aiModelContent) throws IOException, InvalidFormatException {
        Pair<ParameterDto, AiModelSourceDto> extractedAiModelParameter = dataExcelExtractor.extractAiModelParameterDefinition(parameterExcelData.getReader(), parameterExcelData.getConfigSheetId(), parameterExcelData.getSharedStrings(), currentProfileCode, aiModelContent);
        ParameterImportResult parameterImportResult = zipFileAiModelParameterService.importAiModelParameter(extractedAiModelParameter.getLeft(), extractedAiModelParameter.getRight(), parameterExcelData, detailProgressListener, currentProfileCode);
        parameterImportResult.resolveImportResult(importStatus, filename);

    }
}

/*
 * Implements the import steps by opening the needed workbook part from the XSSFReader, handing
 * that stream to StreamExcelReader and closing it with try-with-resources once the call returns.
 * The shared strings array has to be read beforehand, because configuration import and data-row
 * processing both take it to resolve cell text. The configuration sheet is streamed row by row and
 * its first cells are joined into JSON. That JSON is mapped to ExpParameterDto and converted to
 * ParameterDto, after which its categories and region are swapped for database copies. Entry
 * persistence and definition lookup are passed straight to ImportHelper.
 */
package pl.dormezo.mpp.mp.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.converter.ExpParameterDtoConverter;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class ParameterExcelImportServiceImpl implements ParameterExcelImportService {

    /**
     * Start row handed to StreamExcelReader.processStream for every sheet streamed here, the
     * configuration sheet included; how the row is counted is up to that reader.
     */
    private static final int PARAMETER_SHEET_START_ROW = 2;

    /**
     * Streaming parser behind every workbook-reading method; each call gives it a freshly opened
     * part stream.
     */
    private StreamExcelReader streamParameterEntriesProcessor;

    private CategoryManagementService categoryService;

    private RegionService regionService;

    private ImportHelper importHelper;

    @Autowired
    public ParameterExcelImportServiceImpl(StreamExcelReader streamParameterEntriesProcessor,
            CategoryManagementService categoryService, RegionService regionService,
            ImportHelper importHelper) {
        this.streamParameterEntriesProcessor = streamParameterEntriesProcessor;
        this.categoryService = categoryService;
        this.regionService = regionService;
        this.importHelper = importHelper;
    }

    @Override
    public int countDataRows(XSSFReader reader, String dataSheetId) throws IOException, InvalidFormatException {
        try (InputStream dataSheet = reader.getSheet(dataSheetId)) {
            return streamParameterEntriesProcessor.countDataRows(dataSheet);
        }
    }

    @Override
    public String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException {
        try (InputStream sharedStringsStream = reader.getSharedStringsData()) {
            // The returned array is the lookup table later passed as sharedStrings; the stream is
            // closed before the array is used.
            return streamParameterEntriesProcessor.readSharedStringsTable(sharedStringsStream);
        }
    }

    @Override
    public Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException {
        try (InputStream workbookSheet = reader.getWorkbookData()) {
            return streamParameterEntriesProcessor.readSheetName2Ids(workbookSheet);
        }
    }

    /**
     * Reads the configuration sheet containing JSON configuration and converts it into {@link ParameterDto} object
     */
    @Override
    public ParameterDto importConfiguration(XSSFReader reader, String configSheetId, String[] sharedStrings)
            throws IOException, InvalidFormatException {
        StringBuilder configAsJson = new StringBuilder();
        // The handler appends only the first cell of each row, with no separator, so JSON split
        // over rows such as {"a": and 1} rebuilds as {"a":1}; other columns are ignored.
        processEntriesDataStream(reader, configSheetId, sharedStrings, row -> configAsJson.append(row[0]));

        // An empty sheet, or one whose first cells are all empty strings, yields no text and is
        // reported as bad config sheet data instead of being passed to Jackson.
        if (configAsJson.length() == 0) {
            throw new ImportException(Messages.message("parametrization.parameters.import.error.incorrectDataInConfigSheet"));
        }

        try {
            String serializedConfiguration = configAsJson.toString();
            return deserializeConfiguration(serializedConfiguration);
        } catch (JsonProcessingException ex) {
            throw new ImportException(Messages.message("parametrization.parameters.import.error.incorrectConfigData"), ex);
        }
    }

    private ParameterDto deserializeConfiguration(String serializedConfiguration) throws IOException {
        // A new mapper and converter are created per call, so no state is shared between imports.
        ObjectMapper mapper = new ObjectMapper();
        ExpParameterDtoConverter converter = new ExpParameterDtoConverter();
        ExpParameterDto expParameter = mapper.readValue(serializedConfiguration, ExpParameterDto.class);
        ParameterDto param = converter.toModel(expParameter);

        // Database reloads run only when the file names categories or a region, so a configuration
        // without them makes no service calls.
        if (!param.getCategories().isEmpty()) {
            reloadCategoriesWithFetchedFromDB(param);
        }

        if (param.getRegion() != null) {
            reloadRegionWithFetchedFromDB(param);
        }

        return param;
    }

    /**
     * Replaces each category found in the database by name with its stored copy and keeps unknown
     * ones as read from the file. For example, file categories A and B with only A stored leave B
     * plus the database copy of A. Removal goes through the iterator so the collection can shrink
     * while it is walked, which needs an iterator that supports remove.
     */
    private void reloadCategoriesWithFetchedFromDB(ParameterDto param) {
        Set<TagDto> persistedCategories = new HashSet<>();
        Iterator<TagDto> iterator = param.getCategories().iterator();
        while (iterator.hasNext()) {
            TagDto fetchedFromDb = categoryService.getByName(iterator.next().getName());
            if (fetchedFromDb != null) {
                persistedCategories.add(fetchedFromDb);
                // Dropping the file copy before addCategories keeps it from sitting beside the
                // stored copy of the same name.
                iterator.remove();
            }
        }
        param.addCategories(persistedCategories);
    }

    private void reloadRegionWithFetchedFromDB(ParameterDto param) {
        String regionCode = param.getRegion().getCode();
        // The region and its version are both looked up by the file's region code within the
        // current login profile, and whatever is returned overwrites the parameter's region
        // fields.
        RegionDto region = regionService.getByCode(regionCode, LoginHelper.getCurrentProfileCode());
        RegionVersionDto version = regionService.findVersionBy(regionCode, LoginHelper.getCurrentProfileCode());

        param.setRegion(region);
        param.setRegionVersion(version);
    }

    @Override
    public void importEntries(ParameterDto parameter, List<ParameterEntry> entries) {
        // Persistence of parsed entries is handled entirely by ImportHelper; this service adds no
        // checks of its own.
        importHelper.importEntries(parameter, entries);
    }

    @Override
    public ParameterDto getParameterDefinition(int pid) {
        return importHelper.getParameterDefinition(pid);
    }

    @Override
    public void processEntriesDataStream(XSSFReader reader, String dataSheetId,
            String[] sharedStrings, ExcelRowHandler rowHandler) throws IOException, InvalidFormatException {
        // The sheet stream is opened per call and closed when processStream returns or throws, so
        // the handler must consume each row inside its callback.
        try (InputStream dataStream = reader.getSheet(dataSheetId)) {
            streamParameterEntriesProcessor.processStream(dataStream, sharedStrings, PARAMETER_SHEET_START_ROW, rowHandler);
        }
    }

}

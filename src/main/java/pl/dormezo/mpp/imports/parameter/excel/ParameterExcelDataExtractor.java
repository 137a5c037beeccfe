/*
 * Reads a parameter workbook in two steps over streaming readers. extractExcelMetadata maps sheet
 * names to ids, picks the configuration and data sheets by their accepted names, loads shared
 * strings and validates the layout, recording every fault in the ImportStatus.
 * extractParameterDefinition then joins the configuration sheet's first column into JSON, maps it
 * to an ExpParameterDto, converts that to a ParameterDto, and swaps its categories and region for
 * the stored ones. The metadata step comes first, since its ParameterExcelData supplies the
 * reader, sheet id and shared strings the definition step reads.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import static pl.dormezo.mpp.utils.Messages.message;
import static pl.dormezo.mpp.utils.Messages.multiMessage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.exports.CoreSheetMarkType;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.StreamExcelReader;
import pl.dormezo.mpp.mp.service.converter.ExpParameterDtoConverter;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

@Component
@AllArgsConstructor
public class ParameterExcelDataExtractor {
	private final StreamExcelReader streamParameterEntriesProcessor;
	private final ParameterEntryExcelImportService entryExcelImportService;
	private final RegionService regionService;
	private final ImportTagUtils importTagUtils;

	/**
	 * After parse of excel file extract parameter definition.
	 *
	 * @param reader                          package part reader
	 * @param configSheetId                   sheet id
	 * @param sharedStrings                   shared string values
	 * @param currentProfileCode              current profile code
	 * @return {@code ParameterDto}
	 */
	public ParameterDto extractParameterDefinition(XSSFReader reader, String configSheetId,
	                                               String[] sharedStrings,
	                                               String currentProfileCode) throws IOException, InvalidFormatException {
		// The first cell of every row is appended with no separator, so JSON split over rows is
		// rejoined; rows {"code": and "P1"} give {"code":"P1"}.
		StringBuilder configAsJson = new StringBuilder();
		entryExcelImportService.processEntriesDataStream(reader, configSheetId, sharedStrings, row -> configAsJson.append(row[0]));
		// An empty configuration sheet stops the import here, before any parsing is attempted.
		if (configAsJson.isEmpty()) {
			throw new ImportException(message("parametrization.parameters.import.error.incorrectDataInConfigSheet"));
		}

		try {
			String serializedConfiguration = configAsJson.toString();
			return deserializeConfiguration(serializedConfiguration, currentProfileCode);
		} catch (JsonProcessingException ex) {
			throw new ImportException(message("parametrization.parameters.import.error.incorrectConfigData"), ex);
		}
	}

	private ParameterDto deserializeConfiguration(String serializedConfiguration, String currentProfileCode) throws IOException {
		// A default ObjectMapper fails on unknown properties, so any field not in ExpParameterDto
		// ends in the incorrectConfigData error.
		ObjectMapper mapper = new ObjectMapper();
		ExpParameterDtoConverter converter = new ExpParameterDtoConverter();
		ExpParameterDto expParameter = mapper.readValue(serializedConfiguration, ExpParameterDto.class);
		ParameterDto param = converter.toModel(expParameter);
		// Expects a non-null category list; an empty list skips the tag lookup entirely.
		if (!param.getCategories().isEmpty()) {
			reloadCategoriesWithFetchedFromDB(param);
		}
		if (param.getRegion() != null) {
			reloadRegionWithFetchedFromDB(param, currentProfileCode);
		}
		return param;
	}

	private void reloadCategoriesWithFetchedFromDB(ParameterDto parameterDto) {
		// The categories read from the file are replaced by whatever importTagUtils returns for
		// them.
		List<TagDto> existingTags = importTagUtils.getExistingTags(parameterDto.getCategories());
		parameterDto.setCategories(existingTags);
	}

	private void reloadRegionWithFetchedFromDB(ParameterDto param, String currentProfileCode) {
		String regionCode = param.getRegion().getCode();
		RegionDto region = regionService.getByCode(regionCode, currentProfileCode);
		// If no region exists for the code, the parameter keeps the region read from the file and
		// its region version is left unchanged.
		if (region != null) {
			RegionVersionDto version = regionService.findVersionForCurrentProfileBy(regionCode, currentProfileCode);
			param.setRegion(region);
			param.setRegionVersion(version);
		}
	}

	/**
	 * After parse of excel file extract parameter metadata (getting sheet ids
	 * and performing format validations).
	 *
	 * @param pkg              excel package
	 * @param filename         file name
	 * @param importStatus     import status
	 * @param containsFaultStatus function to verify fault status
	 * @return {@code Optional} metadata
	 */
	public Optional<ParameterExcelData> extractExcelMetadata(OPCPackage pkg, String filename, ImportStatus importStatus,
	                                                         Predicate<String> containsFaultStatus) throws IOException, OpenXML4JException {
		XSSFReader reader = new XSSFReader(pkg);

		//extract sheet :<sheetName,sheetId> mapping
		Map<String, String> sheetsNameAndId = getSheetsNameWithId(reader);
		// Both lists hold accepted sheet names, and the two are paired by position.
		List<String> configNames = multiMessage("parametrization.parameters.excel.configurationSheet");
		List<String> dataNames = multiMessage("parametrization.parameters.excel.dataSheet");

		//detect which names for given sheets are used
		OptionalInt index = getIndex(configNames, sheetsNameAndId);

		String configSheetId = getSheetId(sheetsNameAndId, configNames, index);
		String dataSheetId = getSheetId(sheetsNameAndId, dataNames, index);
		// The mark sheet is optional and is found under the fixed name Mark.
		String markSheetId = sheetsNameAndId.get("Mark");

		// Shared strings are loaded before validation because the mark check reads cell text
		// through them.
		String[] sharedStrings = getSharedStrings(reader);
		// Any failed check, or an interrupted status, yields an empty result; the faults
		// themselves are already recorded in importStatus.
		if (incorrectFormat(filename, configSheetId, dataSheetId, markSheetId, importStatus, reader, sharedStrings) || importStatus.isInterrupted()) {
			return Optional.empty();
		}
		return Optional.of(new ParameterExcelData(configSheetId, dataSheetId, sharedStrings, reader));

	}

	private String getSheetId(Map<String, String> sheetsNameAndId, List<String> sheetNames, OptionalInt index) {
		// Returns null when no configuration name matched, so both sheet ids are null and both
		// not-found faults get recorded.
		return index.isPresent() ? sheetsNameAndId.get(sheetNames.get(index.getAsInt())) : null;
	}

	private Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException {
		// The workbook stream is closed even when reading the names fails.
		try (InputStream workbookSheet = reader.getWorkbookData()) {
			return streamParameterEntriesProcessor.readSheetName2Ids(workbookSheet);
		}
	}

	private String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException {
		try (InputStream sharedStringsStream = reader.getSharedStringsData()) {
			return streamParameterEntriesProcessor.readSharedStringsTable(sharedStringsStream);
		}
	}

	private OptionalInt getIndex(List<String> configNames, Map<String, String> sheetsNameAndId) {
		for (int i = 0; i < configNames.size(); i++) {
			if (sheetsNameAndId.get(configNames.get(i)) != null) {
				return OptionalInt.of(i);
			}
		}
		return OptionalInt.empty();
	}

	private boolean incorrectFormat(String filename, String configSheetId, String dataSheetId, String markSheetId,
	                                ImportStatus importStatus, XSSFReader reader, String[] sharedStrings) throws IOException, InvalidFormatException {
		// All three checks are stored in locals before being combined, so each one runs and
		// records its own fault instead of stopping at the first.
		boolean configSheetNotFound = configSheetNotFound(filename, configSheetId, importStatus);
		boolean dataSheetNotFound = dataSheetNotFound(filename, dataSheetId, importStatus);
		boolean incorrectMark = incorrectMarkSheetIfExists(filename, markSheetId, importStatus, reader, sharedStrings);
		return configSheetNotFound || dataSheetNotFound || incorrectMark;
	}

	private boolean incorrectMarkSheetIfExists(String filename, String markSheetId, ImportStatus importStatus, XSSFReader reader, String[] sharedStrings) throws IOException, InvalidFormatException {
		if (markSheetId != null) {
			// A one-element array lets the row callback assign a result; each row overwrites it,
			// so only the last row counts: DECISION_TABLE followed by X gives false.
			boolean[] correctMark = {false};
			streamParameterEntriesProcessor.processStream(reader.getSheet(markSheetId), sharedStrings, 0, row ->
					correctMark[0] = Objects.equals(row[0], CoreSheetMarkType.DECISION_TABLE.name()));
			// A mark sheet with no rows leaves the flag false and is reported as an incorrect
			// mark.
			if (!correctMark[0]) {
				addFault(filename, message("parametrization.parameters.import.error.incorrect.mark"), importStatus);
				return true;
			}
		}
		return false;
	}

	private boolean dataSheetNotFound(String filename, String dataSheetId, ImportStatus importStatus) {
		if (dataSheetId == null) {
			addFault(filename, message("parametrization.parameters.import.canNotFindDataSheet"), importStatus);
			return true;
		}
		return false;
	}

	private boolean configSheetNotFound(String filename, String configSheetId, ImportStatus importStatus) {
		if (configSheetId == null) {
			addFault(filename, message("parametrization.parameters.import.error.canNotFindConfigurationSheet"), importStatus);
			return true;
		}
		return false;
	}

	private void addFault(String filename, String faultInfo, ImportStatus importStatus) {
		// FilenameUtils.getName drops any directory part, so dir/a.xlsx is recorded as a.xlsx; the
		// fault carries no parameter code, phase VALIDATION and status ERROR.
		ImportStatus.FileImportStatus fileStatus = new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), null,
				faultInfo, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR);
		importStatus.addFileStatus(fileStatus);
	}
}

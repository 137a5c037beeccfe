/*
 * Turns the rows of the regions sheet into RegionDto objects and imports them one by one through
 * the processor. It collects a map from region identifier to the database id each import returned.
 * All rows are read into ExtractedRegion records first and then imported, and both loops stop as
 * soon as the processor reports an interrupt. Row failures are reported to the processor and
 * skipped, while a missing-rights exception aborts the whole extraction. An empty result is
 * reported as MISSING_REGIONS and returned as an empty Optional, so later sheets are not
 * processed.
 */
package pl.dormezo.mpp.imports.region;

import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

@Slf4j
class RegionSheetDataExtractor extends AbstractDataExtractor {

    /**
     * Params:
     * integer - database id of region
     * region identifier - region identifier
     */
    @Value
    private class SavedRegion {
        int id;
        RegionIdentifier regionIdentifier;
    }

    /**
     * Params:
     * rowNumber - current excel row number
     * sheetName - current excel sheet name
     * regionDto - transfer object appropriate for region representation
     */
    @Value
    private class ExtractedRegion {
        int rowNumber;
        String sheetName;
        RegionDto regionDto;
    }

    RegionSheetDataExtractor(RegionExcelProcessor processor) {
        super(processor);
    }


    Optional<Map<RegionIdentifier, Integer>> extract(XSSFSheet regionSheet) throws MissingProfileRightsException {
        log.debug("extracting regions from region sheet");

        // Duplicate identifiers keep the id of the last imported row, since put overwrites the
        // earlier entry.
        Map<RegionIdentifier, Integer> savedRegionsIds = new HashMap<>();
        List<ExtractedRegion> extractedRegions = extractRegions(regionSheet);
        for (ExtractedRegion extractedRegion : extractedRegions) {
            if (processor.isInterrupted()) {
                break;
            }
            importRegion(extractedRegion)
                    .ifPresent(savedRegion -> savedRegionsIds.put(savedRegion.regionIdentifier, savedRegion.id));
        }
        // This branch is also taken when an interrupt arrived before the first import, since then
        // no region was saved.
        if (savedRegionsIds.isEmpty()) {
            processor.onFailure(regionSheet.getSheetName(), 0, RegionExcelReader.RegionReaderErrorType.MISSING_REGIONS);
            return Optional.empty();
        }
        return Optional.of(savedRegionsIds);
    }


    private List<ExtractedRegion> extractRegions(XSSFSheet regionSheet) {
        Iterator<Row> regionIterator = getDataIterator(regionSheet);
        List<ExtractedRegion> extractedRegions = new ArrayList<>();
        while (!processor.isInterrupted() && regionIterator.hasNext()) {
            extractedRegions.add(extractRegion(regionIterator.next()));
        }
        return extractedRegions;
    }

    private ExtractedRegion extractRegion(Row from) {
        String[] values = readNValuesFrom(3, from);
        log.debug("extracted region values:{}", (Object) values);

        String profileCode = values[0];
        String regionCode = values[1];
        String description = values[2];
        final var region = createRegion(profileCode, regionCode, description);

        // POI row numbers start at zero; adding one gives the number shown in the spreadsheet,
        // e.g. index 4 becomes row 5.
        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();
        return new ExtractedRegion(rowNo, sheetName, region);
    }

    private Optional<SavedRegion> importRegion(ExtractedRegion extractedRegion) throws MissingProfileRightsException {
        final var regionDto = extractedRegion.regionDto;
        final var sheetName = extractedRegion.sheetName;
        final var rowNumber = extractedRegion.rowNumber;
        try {
            val id = processor.processRegionAndGetId(regionDto, sheetName, rowNumber);
            // The identifier uses the upper-cased profile code set in createRegion, not the raw
            // cell text.
            return Optional.of(new SavedRegion(id, getRegionIdentifier(regionDto.getProfileCode(), regionDto.getCode())));
        } catch (MissingProfileRightsException e) {
            throw e;
        } catch (Exception e) {
            processor.onFailure(sheetName, rowNumber, RegionExcelReader.RegionReaderErrorType.EXCEPTION, e);
            return Optional.empty();
        }
    }

    private RegionDto createRegion(String profileCode, String code, String desc) {
        final var region = new RegionDto(code);
        // Profile codes are upper-cased here, so cells written in any case map to the same
        // profile.
        region.setProfileCode(profileCode.toUpperCase());
        region.setDescription(desc);
        region.setDefaultInitialVersion();
        return region;
    }
}

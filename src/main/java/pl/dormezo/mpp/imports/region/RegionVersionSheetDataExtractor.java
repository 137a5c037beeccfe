/*
 * Reads region version rows from a spreadsheet sheet, links each row to the id of an already saved
 * region, and saves the versions through the shared processor. It returns a map from version
 * identifier to the saved id. extract runs three steps in order: extractVersions reads rows one by
 * one through extractVersion, getValidVersions drops each region/profile group that has no active
 * version, and saveExtractedVersions stores the rest through saveVersion. Problems are reported
 * through processor.onFailure instead of being thrown, and processor.isInterrupted is checked
 * before each row and before each save.
 */
package pl.dormezo.mpp.imports.region;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import pl.dormezo.mpp.imports.region.RegionExcelReader.RegionReaderErrorType;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Slf4j
class RegionVersionSheetDataExtractor extends AbstractDataExtractor {

    RegionVersionSheetDataExtractor(RegionExcelProcessor processor) {
        super(processor);
    }

    /**
     * Returns empty, after reporting MISSING_VERSIONS at row 0, either when the sheet yields no
     * data rows or when nothing ends up saved.
     */
    Optional<Map<RegionVersionIdentifier, Integer>> extract(final XSSFSheet versionSheet, final Map<RegionIdentifier, Integer> savedRegions) {
        log.debug("extracting region versions from version sheet");

        final Iterator<Row> versionIterator = getDataIterator(versionSheet);
        if(!versionIterator.hasNext()) {
            processor.onFailure(versionSheet.getSheetName(), 0, RegionReaderErrorType.MISSING_VERSIONS);
            return Optional.empty();
        }

        final List<ExtractedRegionVersion> extractedVersions = extractVersions(savedRegions, versionIterator);
        final List<ExtractedRegionVersion> validExtractedVersions = getValidVersions(extractedVersions, versionSheet.getSheetName());

        final Map<RegionVersionIdentifier, Integer> savedRegionVersionsIds = saveExtractedVersions(validExtractedVersions);

        // This happens when every row fails one of the earlier steps. For example, if each
        // region/profile group lacks an active version, the valid list and this map are both
        // empty. An interruption before saving also leaves the map empty.
        if(savedRegionVersionsIds.isEmpty()) {
            processor.onFailure(versionSheet.getSheetName(), 0, RegionReaderErrorType.MISSING_VERSIONS);
            return Optional.empty();
        }

        return Optional.of(savedRegionVersionsIds);
    }

    private List<ExtractedRegionVersion> extractVersions(final Map<RegionIdentifier, Integer> savedRegions, final Iterator<Row> versionIterator) {
        final List<ExtractedRegionVersion> extractedVersions = new ArrayList<>();
        // When interrupted, the rows read so far are kept, but saveExtractedVersions then breaks
        // before its first save.
        while(!processor.isInterrupted() && versionIterator.hasNext()) {
            extractVersion(processor, versionIterator.next(), savedRegions)
                .ifPresent(extractedVersions::add);
        }
        return extractedVersions;
    }

    private Map<RegionVersionIdentifier, Integer> saveExtractedVersions(final List<ExtractedRegionVersion> correctExtractedVersions) {
        final Map<RegionVersionIdentifier, Integer> savedRegionVersionsIds = new HashMap<>();
        for(ExtractedRegionVersion extractedVersion : correctExtractedVersions) {
            if(processor.isInterrupted()) {
                break;
            }

            // put replaces an earlier entry with an equal identifier, so for duplicate
            // profile/region/number rows the last saved id wins.
            saveVersion(extractedVersion)
                .ifPresent(regionVersionExtractInfo -> savedRegionVersionsIds.put(regionVersionExtractInfo.regionVersionIdentifier, regionVersionExtractInfo.id));
        }
        return savedRegionVersionsIds;
    }

    private Optional<ExtractedRegionVersion> extractVersion(final RegionExcelProcessor processor, final Row from, final Map<RegionIdentifier, Integer> savedRegions) {
        // Columns in order are profile code, region code, version number, description and active
        // flag.
        final String[] values = readNValuesFrom(5, from);
        log.debug("extracted version entry:{}", (Object) values);
        // POI row numbers are zero-based, so one is added for failure reports; the sheet's second
        // row is reported as 2.
        final int rowNo = from.getRowNum() + 1;
        final String sheetName = from.getSheet().getSheetName();

        final String profileCode = values[0];
        final String regionCode = values[1];

        // The lookup key is built from the profile and region codes. A row whose region is not in
        // savedRegions is reported as MISSING_REGION and skipped.
        final Integer regionId = savedRegions.get(getRegionIdentifier(profileCode, regionCode));
        if(regionId == null) {
            processor.onFailure(sheetName, rowNo, RegionReaderErrorType.MISSING_REGION, null);
            return Optional.empty();
        }

        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text, or
        // null, makes the version inactive.
        final RegionVersionDto version = createRegionVersion(regionCode, regionId, values[2], values[3], Boolean.parseBoolean(values[4]));
        return Optional.of(new ExtractedRegionVersion(rowNo, profileCode, sheetName, version));
    }

    private Optional<RegionVersionExtractInfo> saveVersion(final ExtractedRegionVersion versionInfo) {
        try {
            // An exception from the processor is reported as EXCEPTION on the original row. An
            // empty OptionalInt adds no entry and reports nothing here.
            final OptionalInt optionalId = processor.processVersionAndGetId(versionInfo.regionVersionDto, versionInfo.sheetName, versionInfo.rowNumber);
            if(optionalId.isPresent()) {
                return Optional.of(new RegionVersionExtractInfo(optionalId.getAsInt(),
                    createVersionIdentifier(versionInfo.profileCode, versionInfo.regionVersionDto.getRegionCode(), versionInfo.regionVersionDto.getNumber())));
            }
        } catch(Exception e) {
            processor.onFailure(versionInfo.sheetName, versionInfo.rowNumber, RegionReaderErrorType.EXCEPTION, e);
        }

        return Optional.empty();
    }

    private RegionVersionDto createRegionVersion(final String regionCode, final Integer regionId, final String number, final String desc, final Boolean active) {
        final RegionVersionDto version = new RegionVersionDto();
        version.setRegionId(regionId);
        version.setRegionCode(regionCode);
        version.setNumber(number);
        version.setDescription(desc);
        version.setActive(active);

        return version;
    }

    private RegionVersionIdentifier createVersionIdentifier(String profileCode, String regionCode, String versionNumber) {
        return new RegionVersionIdentifier(profileCode, regionCode, versionNumber);
    }

    // drops all versions of a region/profile pair that has no active version
    private List<ExtractedRegionVersion> getValidVersions(final List<ExtractedRegionVersion> extractedVersions, final String versionSheetName) {
        // Groups rely on the value equality that @Value gives RegionProfileHolder. For example,
        // rows for region R and profile P with active flags false, false, true form one group that
        // is kept. A group whose flags are all false is removed.
        final Map<RegionProfileHolder, List<ExtractedRegionVersion>> groupedVersions = extractedVersions.stream()
            .collect(groupingBy(info -> new RegionProfileHolder(info.regionVersionDto.getRegionCode(), info.profileCode)));

        final List<RegionProfileHolder> notValidHolders = checkNotActiveVersions(groupedVersions.entrySet());
        if(!notValidHolders.isEmpty()) {
            // Only one failure is reported at row 0, however many groups are invalid.
            processor.onFailure(versionSheetName, 0, RegionReaderErrorType.MISSING_ACTIVE_VERSION);
        }

        for(RegionProfileHolder notValidHolder : notValidHolders) {
            log.debug("removing not valid versions from region:{} and profile:{}", notValidHolder.regionCode, notValidHolder.profileCode);
            groupedVersions.remove(notValidHolder);
        }

        // groupingBy's default map gives no guaranteed group order, so the result is not in sheet
        // order. Rows inside a group keep their sheet order.
        return groupedVersions.values().stream()
            .flatMap(Collection::stream)
            .collect(toList());
    }

    private List<RegionProfileHolder> checkNotActiveVersions(final Set<Entry<RegionProfileHolder, List<ExtractedRegionVersion>>> entries) {
        return entries
            .stream()
            .filter(entry -> entry.getValue().stream().noneMatch(info -> info.regionVersionDto.isActive()))
            .map(Entry::getKey)
            .collect(toList());
    }

    /**
     * Carries the row number and sheet name forward so a failed save can still be reported against
     * its source row.
     */
    @Value
    private class ExtractedRegionVersion {
        int rowNumber;
        String profileCode;
        String sheetName;
        RegionVersionDto regionVersionDto;
    }

    @Value
    private class RegionVersionExtractInfo {
        /**
         * Id returned by the processor for the saved version, which extract passes back as the map
         * value.
         */
        int id;
        RegionVersionIdentifier regionVersionIdentifier;
    }

    /**
     * Grouping key for the active-version check, equal when both codes are equal.
     */
    @Value
    private class RegionProfileHolder {
        String regionCode;
        String profileCode;
    }

}

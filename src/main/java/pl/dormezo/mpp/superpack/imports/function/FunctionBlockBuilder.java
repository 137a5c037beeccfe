/*
 * Assembles FunctionDto objects from definition rows and body files that may arrive in either
 * order. Each function code maps to one cached FunctionDto shared by addDefinition and addBody. A
 * body that arrives while the cached function has no code is parked in TemporaryBodyHolder and
 * attached when the definition builds its implementation. Region codes are resolved against maps
 * built once in the constructor, and getFunction reads the results.
 */
package pl.dormezo.mpp.superpack.imports.function;

import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

class FunctionBlockBuilder {

    private static final Logger log = LoggerFactory.getLogger(FunctionBlockBuilder.class);

    private final TemporaryBodyHolder temporaryBodyHolder;
    private final CategoryCSVExtractor categoryExtractor;
    /**
     * Keyed by function code; an entry is created on first lookup by either addDefinition or
     * addBody, so a code that only had a body still has an entry.
     */
    private final Map<String, FunctionDto> codeToFunctionMapping;

    /**
     * Both region maps are keyed by region code and, for duplicate codes, keep the last one given
     * to the constructor.
     */
    private final Map<String, RegionDto> codeToRegionMapping = new HashMap<>();
    private final Map<String, RegionVersionDto> regionCodeToActiveVersionMapping;

    FunctionBlockBuilder(Collection<RegionDto> allRegions, Collection<RegionVersionDto> activeVersions, ImportTagUtils importTagUtils) {
        for (RegionDto region : allRegions) {
            codeToRegionMapping.put(region.getCode(), region);
        }
        regionCodeToActiveVersionMapping = new HashMap<>();
        for (RegionVersionDto activeVersion : activeVersions) {
            regionCodeToActiveVersionMapping.put(activeVersion.getRegionCode(), activeVersion);
        }
        this.codeToFunctionMapping = new HashMap<>();
        this.temporaryBodyHolder = new TemporaryBodyHolder();
        this.categoryExtractor = new CategoryCSVExtractor(importTagUtils);
    }

    private FunctionDto getFunctionFromLocalCache(String code) {
        if (!codeToFunctionMapping.containsKey(code)) {
            codeToFunctionMapping.put(code, new FunctionDto());
        }
        return codeToFunctionMapping.get(code);
    }

    void addDefinition(FunctionDefinitionWrapper definitionWrapper) {
        log.debug("adding function definition:{}", definitionWrapper);
        FunctionDto function = getFunctionFromLocalCache(definitionWrapper.getCode());

        function.setName(definitionWrapper.getCode());
        function.setType(definitionWrapper.getType());

        String regionCode = definitionWrapper.getRegion();
        // An empty region cell leaves region and version unset; a code not among the known regions
        // gets a new RegionDto holding only that code and no version.
        if (StringUtils.isNotEmpty(regionCode)) {
            RegionDto region = codeToRegionMapping.get(regionCode);
            if (region == null){
                function.setRegion( createNotExistingRegion(regionCode));
            }
            else {
                function.setRegion(region);
                // The version is null when the region has no active version in the constructor's
                // list.
                function.setRegionVersion(regionCodeToActiveVersionMapping.get(regionCode));
            }
        }

        // A malformed categories cell throws ImportException out of this method after the fields
        // above have already been set.
        for (TagDto category : categoryExtractor.extractExistingTags(definitionWrapper.getCategories())) {
            function.addTag(category);
        }

        function.setLogLevel(FunctionLogLevel.ofNullable(definitionWrapper.loglevel));

        // The implementation is rebuilt from the type and argument cells, picking up any body
        // parked earlier for this code.
        function.setImpl(getBody(function.getCode(), function.getType(), definitionWrapper.getArgumentsSignatureList()));
        function.setDescription(definitionWrapper.getDescription());
    }

    private RegionDto createNotExistingRegion(String regionCode) {
        return new RegionDto(regionCode);
    }

    private FunctionImplDto getBody(String functionCode, String functionType, String functionArguments) {
        FunctionImplDto functionImplDto = FunctionFactory.createEmptyFunctionImpl(FunctionType.of(functionType));
        functionImplDto.setArguments(functionArguments);
        if (temporaryBodyHolder.containsBody(functionCode)) {
            log.debug("adding {} body to function:{}", functionType, functionCode);
            functionImplDto.setBody(temporaryBodyHolder.getBody(functionCode));
        }
        return functionImplDto;
    }

    /**
     * When the cached function has no code yet, the body is parked until getBody attaches it;
     * otherwise it goes straight into the existing implementation, replacing any body it had.
     */
    void addBody(String functionCode, String body) {
        FunctionDto function = getFunctionFromLocalCache(functionCode);
        if (function.getCode() == null) {
            temporaryBodyHolder.addBody(functionCode, body);
        } else {
            function.getImpl().setBody(body);
        }
    }

    /**
     * Returns null for a code never passed to addDefinition or addBody.
     */
    FunctionDto getFunction(String functionCode) {
        return codeToFunctionMapping.get(functionCode);
    }

    /**
     * Raw cell texts of one definition row; Lombok supplies the accessors, and toString feeds the
     * debug log in addDefinition.
     */
    @Getter
    @Setter
    @ToString
    static class FunctionDefinitionWrapper {
        private String code;
        private String type;
        private String region;
        private String categories;
        private String argumentsSignatureList;
        private String loglevel;
        private String description;

    }

    /**
     * Holds bodies by function code; a second body for the same code replaces the first.
     */
    private static class TemporaryBodyHolder {
        private Map<String, String> functionCodeToBodyMapping;

        private TemporaryBodyHolder() {
            functionCodeToBodyMapping = new HashMap<>();
        }

        void addBody(String functionCode, String body) {
            functionCodeToBodyMapping.put(functionCode, body);
        }

        String getBody(String functionCode) {
            return functionCodeToBodyMapping.get(functionCode);
        }

        boolean containsBody(String functionCode) {
            return functionCodeToBodyMapping.containsKey(functionCode);
        }
    }

}

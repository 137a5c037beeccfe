/*
 * Converts Parameter entities to ParameterDto and back. Levels go through ParameterLevelConverter,
 * tags through TagConverter, and region data through the region converters. When building a model,
 * the region version is loaded eagerly by id through RegionVersionDao. toModel sets up level
 * ordering after all levels have been added, while toDto carries each level's stored order number
 * into the DTO's index.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Component
public class ParameterConverter extends AbstractModelConverter<Parameter, ParameterDto> {

    /**
     * These converters are created with new rather than injected, so each ParameterConverter holds
     * its own instances.
     */
    private ParameterLevelConverter levelConverter = new ParameterLevelConverter();
    private TagConverter tagConverter = new TagConverter();
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Override
    public Parameter toModel(ParameterDto dto) {
        Parameter p = new Parameter();
        // The DTO's code becomes the entity's name. The id, head flag and session id are not
        // copied, although toDto writes all three.
        p.setName(dto.getCode());
        p.setLabel(dto.getLabel());
        p.setDescription(dto.getDescription());
        p.setSort(dto.getSort());
        p.setNullable(dto.isNullable());
        p.setDictionary(dto.isDictionary());
        p.setCacheable(dto.isCacheable());
        p.setArchive(dto.isArchive());
        p.setLastUpdate(dto.getLastUpdate());
        p.setDigest(dto.getDigest());
        p.setSlave(dto.isSlave());
        p.setMasterName(dto.getMasterName());
        p.setDistinct(dto.isDistinct());
        p.setExternalSource(dto.isExternalSource());
        p.setExternalInMemQuery(dto.getExternalInMemQuery());
        p.setExternalNonMemQuery(dto.getExternalNonMemQuery());
        p.setExternalDataSource(dto.getExternalDataSource());
        p.setAutoRefresh(dto.isAutoRefresh());
        p.setAutoRefreshPeriod(dto.getAutoRefreshPeriod());

        // Null level lists are skipped, and an empty list adds nothing.
        if (dto.getInputLevels() != null) {
            for (InputLevelDto level : dto.getInputLevels()) {
                p.addInputLevel(levelConverter.toInputLevel(level));
            }
        }
        if (dto.getOutputLevels() != null) {
            for (OutputLevelDto level : dto.getOutputLevels()) {
                p.addOutputLevel(levelConverter.toOutputLevel(level));
            }
        }
        // Runs only after both loops, so it sees the complete set of input and output levels. The
        // levels arrive from ParameterLevelConverter without order numbers.
        p.setupLevelOrdering();

        // Unlike the levels, categories are not null-checked, so a null list throws
        // NullPointerException.
        for (TagDto cat : dto.getCategories()) {
            p.addCategory(tagConverter.toSimpleModel(cat));
        }

        RegionVersionDto rv = dto.getRegionVersion();
        // Both the DTO and its id must be non-null. If no row matches, the region version stays
        // unset. The eager lookup differs from the plain findById that FunctionConverter uses.
        if (rv != null && rv.getId() != null) {
            regionVersionDao.findByIdEager(rv.getId()).ifPresent(p::setRegionVersion);
        }

        return p;
    }

    @Override
    public ParameterDto toDto(Parameter model) {
        // The id, head flag and session id are exported here even though toModel does not read
        // them back.
        ParameterDto dto = new ParameterDto();

        dto.setId(model.getId());
        dto.setCode(model.getName());
        dto.setLabel(model.getLabel());
        dto.setDescription(model.getDescription());
        dto.setSort(model.getSort());
        dto.setNullable(model.isNullable());
        dto.setDictionary(model.isDictionary());
        dto.setCacheable(model.isCacheable());
        dto.setArchive(model.isArchive());
        dto.setLastUpdate(model.getLastUpdate());
        dto.setDigest(model.getDigest());
        dto.setHead(model.isHead());
        dto.setSessionId(model.getWorkSessionId());
        dto.setSlave(model.isSlave());
        dto.setMasterName(model.getMasterName());
        dto.setDistinct(model.isDistinct());
        dto.setExternalSource(model.isExternalSource());
        dto.setExternalInMemQuery(model.getExternalInMemQuery());
        dto.setExternalNonMemQuery(model.getExternalNonMemQuery());
        dto.setExternalDataSource(model.getExternalDataSource());
        dto.setAutoRefresh(model.isAutoRefresh());
        dto.setAutoRefreshPeriod(model.getAutoRefreshPeriod());

        RegionVersion ver = model.getRegionVersion();
        // The region comes from the region version. Without a version, neither field is set.
        if (ver != null) {
            dto.setRegionVersion(regionVersionConverter.toDto(ver));
            dto.setRegion(regionConverter.toDto(ver.getRegion()));
        }

        // Input levels, output levels and tags are copied in that order. Each getter must return a
        // non-null collection.
        for (InputLevel level : model.getInputParameterLevels()) {
            dto.addInputLevel(levelConverter.toInputLevelDto(level));
        }
        for (OutputLevel level : model.getOutputParameterLevels()) {
            dto.addOutputLevel(levelConverter.toOutputLevelDto(level));
        }
        for (Tag cat : model.getCategories()) {
            dto.addCategory(tagConverter.toDto(cat));
        }

        return dto;
    }
}

/*
 * Converts Function entities to FunctionDto and back, and sync copies editable DTO fields onto an
 * existing Function. Tags, regions and region versions go through converters created locally.
 * Implementations go through the injected FunctionImplConverterProvider. On the way in, the region
 * version is loaded by id through RegionVersionDao. toModel builds a new function, while sync
 * updates one in place and finishes with touch.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.FunctionImpl;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.converter.function.FunctionImplConverterProvider;

@Component
public class FunctionConverter extends AbstractModelConverter<Function, FunctionDto> {

    /**
     * These three converters are created with new rather than injected, so each FunctionConverter
     * holds its own instances.
     */
    private TagConverter tagConverter = new TagConverter();
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();
    @Autowired
    private FunctionImplConverterProvider functionImplConverterProvider;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Override
    public FunctionDto toDto(Function model) {
        FunctionDto dto = new FunctionDto(model.getId(), model.getName(), model.getType());
        dto.setLastUpdate(model.getLastUpdate());
        dto.setArchive(model.isArchive());
        dto.setHead(model.isHead());
        // The entity's work session id is exposed as the DTO's session id.
        dto.setSessionId(model.getWorkSessionId());
        dto.setLogLevel(model.getLogLevel());

        for (Tag cat : model.getCategories()) {
            dto.addTag(tagConverter.toDto(cat));
        }

        FunctionImpl implementation = model.getImplementation();
        if (implementation != null) {
            // The implementation is converted only when present; otherwise impl stays unset.
            dto.setImpl(functionImplConverterProvider.toDto(implementation));
        }

        RegionVersion ver = model.getRegionVersion();
        if (ver != null) {
            dto.setRegionVersion(regionVersionConverter.toDto(ver));
            // The region is taken from the region version. A function without a region version
            // therefore gets neither field.
            dto.setRegion(regionConverter.toDto(ver.getRegion()));
        }
        dto.setDescription(model.getDescription());
        return dto;
    }

    @Override
    public Function toModel(FunctionDto dto) {
        // The DTO's id and last update time are not copied onto the new function.
        Function function = new Function();
        function.setName(dto.getName());
        function.setType(dto.getType());
        function.setArchive(dto.isArchive());
        function.setHead(dto.isHead());
        function.setWorkSessionId(dto.getSessionId());
        function.setLogLevel(dto.getLogLevel());

        // Tags are collected in a HashSet, so tags that Tag's equality treats as equal are kept
        // once. getCategories() must not be null.
        Set<Tag> categories = new HashSet<>();
        for (TagDto tagDto : dto.getCategories()) {
            categories.add(tagConverter.toSimpleModel(tagDto));
        }
        function.setCategories(categories);

        RegionVersionDto regionVersionDto = dto.getRegionVersion();
        if (regionVersionDto != null) {
            // Only the incoming id is used, and the entity is loaded from the DAO. If no row
            // matches, the function silently gets no region version.
            regionVersionDao.findById(regionVersionDto.getId()).ifPresent(function::setRegionVersion);
        }

        FunctionImplDto functionImplDto = dto.getImpl();
        if (functionImplDto != null) {
            function.setImplementation(functionImplConverterProvider.toModel(functionImplDto));
        }

        function.setDescription(dto.getDescription());
        return function;
    }

    /**
     * Updates an existing function in place. Archive, head, session id and region version are left
     * unchanged.
     */
    public void sync(Function function, FunctionDto functionDto) {
        function.setName(functionDto.getName());
        function.setType(functionDto.getType());
        // The tag set is cleared and refilled rather than merged, so tags absent from the DTO are
        // removed.
        function.getCategories().clear();
        function.setLogLevel(functionDto.getLogLevel());

        for (TagDto tagDto : functionDto.getCategories()) {
            function.getCategories().add(tagConverter.toSimpleModel(tagDto));
        }

        FunctionImplDto implDto = functionDto.getImpl();
        // A null impl keeps the current implementation instead of clearing it.
        if (implDto != null) {
            function.setImplementation(functionImplConverterProvider.toModel(implDto));
        }

        function.setDescription(functionDto.getDescription());
        // touch runs last, after every field has been copied.
        function.touch();
    }
}

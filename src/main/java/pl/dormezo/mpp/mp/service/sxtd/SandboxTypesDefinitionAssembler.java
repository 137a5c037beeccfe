/*
 * Converts sandbox type-definition models into DTOs, and moves value-provider settings between a
 * stored string and a string map. A null model gives null from each convert method, and the
 * string-based convert gives null when either string is null. The attribute conversion hands its
 * data type to the data-type overload. Both settings conversions parse through the private string
 * reader, using the ObjectReaderWriter the caller passes in, and writeValueProviderSettings does
 * the reverse, from a DTO map back into the model's string.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.context.definition.SandboxAttributeDataType;
import pl.dormezo.mpp.mp.context.definition.SandboxType;
import pl.dormezo.mpp.mp.context.definition.SuggestedValueConfiguration;
import pl.dormezo.mpp.mp.context.definition.TypeDefinitionSource;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

/**
 * Assembles model elements to dto instances and vice versa.
 *
 */
class SandboxTypesDefinitionAssembler {

    private static final Logger log = LoggerFactory.getLogger(SandboxTypesDefinitionAssembler.class);

    public ContextTypeDto convert(SandboxType model) {
        if (model == null) {
            return null;
        }

        ContextTypeDto dto = new ContextTypeDto(model.getId(), model.getCreatedDate(), model.getModifiedDate());

        dto.setName(model.getName());
        dto.setDescription(model.getDescription());
        dto.setContextModel(model.isContextModel());
        dto.setGmoTableName(model.getGmoTableName());

        return dto;
    }

    public ContextAttributeDto convert(SandboxAttribute model) {
        if (model == null) {
            return null;
        }

        ContextAttributeDto dto = new ContextAttributeDto(model.getId(), model.getCreatedDate(),
                                                          model.getModifiedDate());

        dto.setName(model.getName());
        dto.setDescription(model.getDescription());
        // Reuses the data-type overload, so an attribute whose type source is neither of the two
        // mapped ones ends up with a null data type in its DTO.
        dto.setDataType(convert(model.getDataType()));
        dto.setMultivalue(model.isMultivalue());
        dto.setGmoColumnName(model.getGmoColumnName());
        dto.setGmoPersistence(model.getGmoPersistence());
        return dto;
    }

    public SuggestedValueConfigurationDto convert(ObjectReaderWriter readerWriter, Integer attributeId,
            SuggestedValueConfiguration model) {
        if (model == null) {
            return null;
        }

        // The attribute id comes from the caller, not from the model, so the DTO is tied to
        // whichever attribute id the caller supplies.
        SuggestedValueConfigurationDto dto = new SuggestedValueConfigurationDto(attributeId);

        dto.setValueProviderName(model.getValueProviderName());
        readValueProviderSettings(readerWriter, model, dto);
        return dto;
    }

    public SuggestedValueConfigurationDto convert(ObjectReaderWriter readerWriter, Integer attributeId,
            String valueProviderName, String valueProviderSettings) {
        // Only null is rejected here: an empty or blank settings string passes this check and
        // gives a DTO whose settings map is null, because the reader skips blank content.
        if (valueProviderName == null || valueProviderSettings == null) {
            return null;
        }

        Map<String, String> settings = readValueProviderSettings(readerWriter, valueProviderSettings);

        SuggestedValueConfigurationDto dto = new SuggestedValueConfigurationDto(attributeId);
        dto.setValueProviderName(valueProviderName);
        dto.setValueProviderSettings(settings);
        return dto;
    }

    /**
     * Only SANDBOX_DEFINITION and SMART_PARAM are mapped, and any other source returns null.
     * Sandbox types carry a name and an id; TordeTra types carry only a type name.
     */
    public ContextDataTypeDto convert(SandboxAttributeDataType model) {
        if (model == null) {
            return null;
        }

        ContextDataTypeDto dto = null;
        if (model.getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION) {
            SandboxType type = model.getSandboxType();
            // For this source the model must carry a sandbox type, and the DTO takes that type's
            // name and id.
            dto = new ContextDataTypeDto(type.getName(), type.getId());
        } else if (model.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
            dto = new ContextDataTypeDto(model.getTordeTraTypeName());
        }

        return dto;
    }

    private void readValueProviderSettings(ObjectReaderWriter readerWriter, SuggestedValueConfiguration conf,
            SuggestedValueConfigurationDto confDto) {
        // Reads from the model's stored string; the log line after parsing shows the raw content,
        // not the parsed map.
        String content = conf.getValueProviderSettings();
        Map<String, String> settings = readValueProviderSettings(readerWriter, content);
        log.debug("Readed ValueProviderSettings({}):{}", conf.getId(), content);
        confDto.setValueProviderSettings(settings);
    }

    private Map<String, String> readValueProviderSettings(ObjectReaderWriter readerWriter, String content) {
        Map<String, String> settings = null;
        // Null, empty or whitespace-only content (for example "  ") gives a null map rather than
        // an empty one, so callers get null for missing settings.
        if (StringUtils.isNotBlank(content)) {
            settings = readerWriter.readMap(content);
        }
        return settings;
    }

    void writeValueProviderSettings(ObjectReaderWriter readerWriter, SuggestedValueConfiguration conf,
            SuggestedValueConfigurationDto confDto) {
        String content = null;
        Map<String, String> map = confDto.getValueProviderSettings();
        // A null or empty map is stored as null content, which matches the read side, where blank
        // content becomes a null map; an empty map therefore comes back as null.
        if (MapUtils.isNotEmpty(map)) {
            content = readerWriter.write(map);
        }
        log.debug("Writed ValueProviderSettings({}):{}", conf.getId(), content);
        // Always overwrites the model's string, so a DTO with no settings clears whatever settings
        // the model held before.
        conf.setValueProviderSettings(content);
    }
}

package pl.dormezo.mpp.mp.service.sxtd;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandbox;

import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;

/**
 * Service to manipulate data model for context - reading and modifying.
 */
public interface ContextTypesDefinitionService {

    /**
     * @return Root contexttype of defined data model for context.
     */
    ContextTypeDto getContextModelForDefinition(String profileCode);

    /**
     * Defines new type that will be available in data model for context.
     * Execution fails when name of type will not be unique or provided data are not valid.
     *  @param type Definition of type to define.
     * @return id of newly created type
     */
    Integer defineType(String profileCode, ContextTypeDto type);

    /**
     * Defines new attribute that will be available in data model for context.
     * Execution fails when provided data are not valid.
     *  @param attribute Definition of attribute to define.
     * @return id of newly created attribute
     */
    Integer defineAttribute(ContextAttributeDto attribute, String profileCode);

    /**
     * As in changeType, the DTO comes first and the profile code last, the reverse of defineType.
     */
    void changeAttribute(ContextAttributeDto attribute, String profileCode);

    void changeType(ContextTypeDto type, String profileCode);

    void deleteType(Integer typeId, String profileCode);

    void deleteTypeFull(Integer typeId, String profileCode);

    void deleteTypeAndItsAttributes(Integer typeId, String profileCode);

    /**
     * Attribute ids here, and the ids of the other id-based methods, are given without a profile
     * code.
     */
    void deleteAttribute(Integer attributeId);

    /**
     * Changes the configuration of suggested values for the specified attribute.
     * Suggested values can be fetched from list of connected value providers or manually added by user.
     *
     *  @param suggestedValues definition of suggestions configuration
     */
    void changeAttributeSuggestedValuesConfiguration(SuggestedValueConfigurationDto suggestedValues);

    void removeAll(String profileCode);
    void removeAllExceptRoot(String profileCode);

    List<ContextTypeDto> getAllTypes(String profileCode);

    ContextTypeDto getTypeById(Integer id);

    ContextAttributeDto getAttributeById(Integer id);

    /**
     * Returns full definition of saved suggested values with the given id.
     *
     * @param id id of the definition of suggested values
     * @return attribute related suggested values configuration
     */
    SuggestedValueConfigurationDto getAttributeSuggestedValueConfigurationById(Integer id);

    SuggestedValueConfigurationDto toDto(Integer id, String attributeName, String attributeType);

    /**
     * Returns list of all attributes defined for type.
     *
     * @param typeId Type id that attributes list is fetched for.
     * @return list of attributes
     */
    List<ContextAttributeDto> getAllAttributes(Integer typeId);

    List<ContextDataTypeDto> getAvailableDataTypes(String profileCode);

    boolean existsTordeTraTypeWithName(String name);

    boolean existsValueProviderTypeWithName(String name);

    /**
     * Returns list of all available value providers.
     *
     * @return list of value providers names
     */
    List<String> getAvailableSuggestedValuesProvidersNames();

    /**
     * Returns map of available value providers by their names.
     *
     * @return map of value providers by their names
     */
    Map<String, SuggestedValuesProvider> getAvailableSuggestedValuesProviders();
    FormProperty getFormProperty(String path, String profileCode);
    FormProperty getFormPropertyOrDefault(String path, String profileCode, String defaultValue);

    /**
     * Returns flat list of all path with attributes from context model
     *
     * @return list of all paths from context model
     */
    List<String> getFullPathForAllAttributes(String profileCode);

    /**
     * ContextInspectorImpl caches the answer per path and profile. Callers going through it see
     * model changes only after invalidateIsCollectionCache.
     */
    boolean isCollection(String path, String currentProfileCode);

    /**
     * ContextInspectorImpl caches this under its own cache, cleared only by
     * invalidateIsSubPathCache.
     */
    boolean isSubPath(String path, String currentProfileCode);

    ContextTypeDto getTypeByName(String name, String profileCode);

    /**
     * Returns doc type with name query (case not sensitive)
     *
     *  @param name doc type (path) name
     * @return doc type def
     */
    ContextTypeDto getTypeByNameCaseInsensitive(String name, String profileCode);

    /**
     * typeId is a primitive int here and in the last two methods, so null cannot be passed, unlike
     * the Integer ids elsewhere.
     */
    ContextAttributeDto getAttributeByTypeIdAndName(int typeId, String attributeName);

    void deleteSuggestedValue(Integer id);

    /**
     * Returns the sandbox holding the defined data model for context.
     */
    GmoSandbox getContext(String profileCode);

    /**
     * Keyed by a release id rather than a profile code.
     */
    BundleDef getBundleDef(String releaseId);

    /**
     * ContextInspectorImpl forwards this without caching, so every call reaches the
     * implementation.
     */
    String getType(String path, String currentProfileCode);
    String showTypesThatUsesType(int typeId);
    List<SandboxAttribute> checkTypeForAvailability(int typeId);
}

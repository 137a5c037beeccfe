/*
 * Manages the context type definitions of each profile: types, their attributes, attribute data
 * types and suggested-value settings. These are stored through DAOs and returned as DTOs built by
 * an assembler. Write methods check that names are unique within a definition or type, validate
 * table names, and keep at most one context-model type per profile. Read methods walk dotted
 * property paths from the profile's context-model (root) type to resolve form properties, type
 * names, and collection and sub-path checks. Validation uses two registries: a static one of
 * built-in data type names filled at class load, and a provider registry rebuilt on each Spring
 * context refresh.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandbox;
import io.oblevik.persistence.sandbox.GmoSandboxDao;
import io.oblevik.persistence.sandbox.GmoSandboxLoader;
import io.oblevik.persistence.validation.TableNameValidator;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.ConstantsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.dao.sandbox.model.SandboxAttributeDao;
import pl.dormezo.mpp.dao.sandbox.model.SandboxTypeDao;
import pl.dormezo.mpp.dao.sandbox.model.SandboxTypesDefinitionDao;
import pl.dormezo.mpp.dao.sandbox.model.SuggestedValueConfigurationDao;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.definition.MissingContextAttributeTypeException;
import pl.dormezo.mpp.mp.context.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.context.definition.SandboxAttributeDataType;
import pl.dormezo.mpp.mp.context.definition.SandboxType;
import pl.dormezo.mpp.mp.context.definition.SandboxTypesDefinition;
import pl.dormezo.mpp.mp.context.definition.SuggestedValueConfiguration;
import pl.dormezo.mpp.mp.context.definition.TypeDefinitionSource;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

/**
 * A default implementation of {@link ContextTypesDefinitionService}.
 *
 */
@Service
public class ContextTypesDefinitionServiceImpl implements ApplicationListener<ContextRefreshedEvent>, ContextTypesDefinitionService {

    private static final Logger log = LoggerFactory.getLogger(ContextTypesDefinitionServiceImpl.class);

    /**
     * Splits property paths such as "client.address.city" into elements for every path walk in
     * this class.
     */
    private static final char ATTRIBUTE_SEPARATOR = '.';

    /**
     * Created per service instance rather than injected; it converts entities to DTOs and writes
     * provider settings into configurations.
     */
    private final SandboxTypesDefinitionAssembler assembler = new SandboxTypesDefinitionAssembler();
    /**
     * Keyed by bean name and filled only in onApplicationEvent. Until the first context refresh it
     * is empty, so every provider name is rejected.
     */
    private final Map<String, SuggestedValuesProvider> suggestedValuesProvidersRegistry = new HashMap<>();
    private final SandboxTypesDefinitionDao definitionDao;
    private final SandboxTypeDao typeDao;
    private final SandboxAttributeDao attributeDao;
    private final SuggestedValueConfigurationDao suggestedValueDao;
    private final ObjectReaderWriter readerWriter;
    /**
     * Used only to build the GmoSandboxDao in getGmoSandboxService; the qualifier selects the bean
     * named "dataSource".
     */
    private final DataSource dataSource;

    /**
     * Package-private single constructor, which Spring uses for constructor injection of all six
     * dependencies.
     */
    ContextTypesDefinitionServiceImpl(SandboxTypesDefinitionDao definitionDao,
                                      SandboxTypeDao typeDao,
                                      SandboxAttributeDao attributeDao,
                                      SuggestedValueConfigurationDao suggestedValueDao,
                                      ObjectReaderWriter readerWriter,
                                      @Qualifier("dataSource") DataSource dataSource) {

        this.definitionDao = definitionDao;
        this.typeDao = typeDao;
        this.attributeDao = attributeDao;
        this.suggestedValueDao = suggestedValueDao;
        this.readerWriter = readerWriter;
        this.dataSource = dataSource;
    }


    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getContextModelForDefinition(final String profile) {
        // ensureOneContextModel treats a null result from this method as "no context model yet"
        // for the profile.
        return assembler.convert(typeDao.findContextModelTypeByDefinitionName(profile));
    }

    @Override
    @Transactional
    public Integer defineType(final String profile, final ContextTypeDto typeData) {
        return defineTypeInternally(profile, typeData);
    }

    /**
     * The order of steps matters. The context-model check runs first, so an existing model is
     * demoted before the new type is added. The definition is then found or created, the name is
     * checked for duplicates, and the table name is validated. The returned id comes from the
     * entity that typeDao.save returns, not from the instance built here.
     */
    private Integer defineTypeInternally(final String profile, final ContextTypeDto typeData) {

        // ensure only one context model
        ensureOneContextModel(profile, typeData);

        // find or create new definition
        SandboxTypesDefinition definition = definitionDao.findByName(profile);
        // The first type defined for an unknown profile creates its definition, passing the
        // profile code for both constructor arguments.
        if (definition == null) {
            definition = new SandboxTypesDefinition(profile, profile);
            definitionDao.save(definition);
        }

        // add new type to definition
        final String newTypeName = typeData.getName();
        // Type names must be unique within one definition. A duplicate fails with
        // IllegalArgumentException before any type is built.
        if (definition.existsTypeWithName(newTypeName)) {
            throw new IllegalArgumentException(getExceptionMessage(newTypeName));
        }

        // A null table name skips validation and is stored as null on the type.
        if (typeData.getGmoTableName() != null) {
            TableNameValidator.validateTableName(typeData.getGmoTableName());
        }

        SandboxType sxType = new SandboxType(newTypeName, typeData.getDescription());
        sxType.setContextModel(typeData.isContextModel());
        sxType.setGmoTableName(typeData.getGmoTableName());
        // The type joins the definition's collection before it is saved, so the saved entity
        // already belongs to the definition.
        definition.addType(sxType);
        sxType = typeDao.save(sxType);
        final Integer id = sxType.getId();

        log.debug("New type for model({}) defined({}): {}", profile, newTypeName, id);

        return id;
    }

    private String getExceptionMessage(final String typeName) {
        return String.format("Type(%s) already exists", typeName);
    }

    /**
     * Acts only when the incoming DTO is flagged as context model. If the profile already has a
     * model with a different id, that model's flag is cleared. Example: root A has id 3 and a new
     * context-model type B arrives with no id; 3 does not equal null, so A is demoted. Saving A
     * itself (id 3) changes nothing.
     */
    private void ensureOneContextModel(final String profile,
                                       final ContextTypeDto typeData) {

        if (typeData.isContextModel()) {
            final ContextTypeDto existingContextModelDto = getContextModelForDefinition(profile);
            if (existingContextModelDto != null) {
                if (!existingContextModelDto.getId().equals(typeData.getId())) {
                    log.error("Changing context model for definition {} from: {}, to: {}",
                            profile, existingContextModelDto.getName(), typeData.getName());

                    // The DTO is only a copy, so the stored type is loaded by id and its flag is
                    // cleared there. No explicit save follows; the change is left to the enclosing
                    // transaction.
                    final SandboxType existingContextModel = getInnerTypeById(existingContextModelDto.getId());
                    existingContextModel.setContextModel(false);
                }
            }
        }
    }

    @Override
    @Transactional
    public List<SandboxAttribute> checkTypeForAvailability(final int id) {
        // Returns the attributes whose data type refers to the type with this id. The delete
        // methods treat an empty result as "the type is free to remove".
        return attributeDao.findAllTypesUsedAsAttributes(id);
    }

    @Override
    @Transactional
    public String showTypesThatUsesType(final int id) {
        // Builds a comma-separated list of the types that own those attributes. For example,
        // attributes on Order and Client give "Order,Client". A type owning two such attributes
        // appears twice, and an unused type gives "".
        final List<SandboxAttribute> list = attributeDao.findAllTypesUsedAsAttributes(id);
        StringBuilder sb = new StringBuilder();

        if (!list.isEmpty()) {
            for (SandboxAttribute attr : list) {
                sb.append(attr.getType().getName());
                sb.append(",");
            }
            // Drops the trailing comma. The isEmpty guard ensures the length is at least 1 here.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    @Transactional
    public void changeType(final ContextTypeDto typeData, final String profileCode) {
        // An unknown id fails with IllegalStateException. The context-model check uses the stored
        // type's definition name, not the profileCode argument.
        final SandboxType sxType = getInnerTypeById(typeData.getId());

        ensureOneContextModel(sxType.getDefinition().getName(), typeData);

        final SandboxTypesDefinition definition = sxType.getDefinition();

        final String currentName = sxType.getName();
        final String newName = typeData.getName();
        // Uniqueness is checked only when the name really changes. Otherwise a type saved under
        // its own name would match itself and be rejected.
        if (!StringUtils.equals(currentName, newName)) {
            if (definition.existsTypeWithName(newName)) {
                throw new IllegalArgumentException(getExceptionMessage(newName));
            } else {
                sxType.setName(newName);
            }
        }

        if (typeData.getGmoTableName() != null) {
            TableNameValidator.validateTableName(typeData.getGmoTableName());
        }

        sxType.setGmoTableName(typeData.getGmoTableName());
        sxType.setDescription(typeData.getDescription());
        sxType.setModifiedDate(new Date());
        sxType.setContextModel(typeData.isContextModel());
        typeDao.save(sxType);
        // Marks the definition as modified after the type is saved.
        updateTimestamp(profileCode);
    }

    private SandboxType getInnerTypeById(final Integer id) {
        // Fails with IllegalStateException rather than returning null. The public getTypeById maps
        // a missing id to null instead.
        return typeDao.findById(id).orElseThrow(() -> new IllegalStateException("Missing entry type by id: " + id));
    }

    @Override
    @Transactional
    public void deleteType(final Integer id, final String currentProfileCode) {

        // If any attribute still uses the type, nothing happens: no exception is thrown and the
        // timestamp is not updated.
        if (checkTypeForAvailability(id).isEmpty()) {
            typeDao.deleteById(id);
            updateTimestamp(currentProfileCode);
        }
    }

    @Override
    @Transactional
    public void deleteTypeFull(Integer id, String profileCode) {
        // Has the same usage guard as deleteType, but instead of a DAO delete it detaches the type
        // from its definition's collection. No DAO call follows.
        if (checkTypeForAvailability(id).isEmpty()) {
            SandboxType type = getInnerTypeById(id);
            type.getDefinition().removeType(type);
            updateTimestamp(profileCode);
        }
    }

    @Override
    @Transactional
    public void deleteTypeAndItsAttributes(final Integer id,
                                           final String currentProfileCode) {

        // The attributes removed here are those from checkTypeForAvailability, i.e. attributes of
        // any type whose data type is this type. They are removed first, then deleteType queries
        // the usages again before deleting.
        final List<SandboxAttribute> list = checkTypeForAvailability(id);
        for (SandboxAttribute attribute : list) {
            deleteAttribute(attribute.getId());
        }

        deleteType(id, currentProfileCode);
    }

    @Override
    @Transactional
    public Integer defineAttribute(
            final ContextAttributeDto sxAttributeData,
            final String profile) {

        return defineTypeAttributeInternally(sxAttributeData, profile);
    }

    /**
     * Looks up the definition by profile name, and the containing type must belong to it, so a
     * type id from another profile is rejected. The name is trimmed before the duplicate check and
     * before storage, so "  code " is stored as "code". The definition timestamp is not updated
     * here.
     */
    private Integer defineTypeAttributeInternally(
            final ContextAttributeDto attributeData, final String profile) {

        // find the definition
        final SandboxTypesDefinition definition = definitionDao.findByName(profile);

        // check for containing type definition
        final SandboxType type = definition.getDefinedTypeById(attributeData.getContainingTypeId());
        if (type == null) {
            throw new IllegalArgumentException("Type with passed id doesn't exist");
        }

        // check at type level for attribute duplications
        final String attributeName = attributeData.getName().trim();
        if (type.existsAttributeWithName(attributeName)) {
            throw new IllegalArgumentException(String.format("Attribute(%s)already exists", attributeName));
        }

        // Resolved after the duplicate check. Unknown data types fail with
        // IllegalArgumentException, and the result is null when the DTO marks neither source.
        final SandboxAttributeDataType attributeDataType = prepareAttributeDataType(definition, attributeData);

        // create and add new attribute to type
        SandboxAttribute attribute = new SandboxAttribute(attributeName, attributeDataType, attributeData.getDescription());
        // The constructor received the untrimmed description. It is replaced below by the trimmed
        // text when one is given.
        setEmptyFields(attributeData, attribute);

        if (attributeData.getDescription() != null) {
            attribute.setDescription(attributeData.getDescription().trim());
        }

        // Added to its type before the save, and the id is read from the entity that save returns.
        type.addAttribute(attribute);

        attribute = attributeDao.save(attribute);

        return attribute.getId();
    }


    /**
     * Copies the multivalue flag and the two table-mapping fields that the constructor does not
     * set.
     */
    private void setEmptyFields(final ContextAttributeDto attributeData,
                                final SandboxAttribute attribute) {
        attribute.setMultivalue(attributeData.isMultivalue());
        attribute.setGmoPersistence(attributeData.getGmoPersistence());
        attribute.setGmoColumnName(attributeData.getGmoColumnName());
    }

    @Override
    @Transactional
    public void changeAttribute(final ContextAttributeDto attributeData,
                                final String profileCode) {

        // Both names are trimmed before comparing, so a change only in surrounding spaces is not
        // treated as a rename. Uniqueness is checked only among the attributes of the owning type.
        // Unlike defineAttribute, the description is stored untrimmed. The data type is resolved
        // again against the owning type's definition.
        final SandboxAttribute attribute = getInnerAttributeById(attributeData.getId());
        final SandboxType type = attribute.getType();

        final String currentName = attribute.getName().trim();
        final String newName = attributeData.getName().trim();
        if (!StringUtils.equals(currentName, newName)) {
            if (type.existsAttributeWithName(newName)) {
                throw new IllegalArgumentException("Attribute(" + newName + ") already exists");
            } else {
                attribute.setName(newName);
            }
        }

        final SandboxAttributeDataType attributeDataType = prepareAttributeDataType(type.getDefinition(), attributeData);

        attribute.setModifiedDate(new Date());

        attribute.setDataType(attributeDataType);
        attribute.setName(newName);
        attribute.setGmoPersistence(attributeData.getGmoPersistence());
        attribute.setGmoColumnName(attributeData.getGmoColumnName());
        attribute.setDescription(attributeData.getDescription());
        attribute.setMultivalue(attributeData.isMultivalue());
        attributeDao.save(attribute);
        updateTimestamp(profileCode);

    }

    /**
     * Builds the data type from the DTO. A null data type is rejected. A TordeTra type must be a
     * name in the static registry, and a sandbox type must belong to the same definition. If
     * neither flag is set, null is returned. If both are set, the sandbox branch runs last and its
     * value wins.
     */
    private SandboxAttributeDataType prepareAttributeDataType(
            final SandboxTypesDefinition definition, final ContextAttributeDto attributeData) {

        // determine attribute type
        SandboxAttributeDataType attributeDataType = null;
        ContextDataTypeDto type = attributeData.getDataType();
        if (type == null) {
            throw new IllegalArgumentException("Unknown attribute type");
        }

        // check its type
        // tordeTra type
        if (type.isDefinedByTordeTra()) {
            String tordeTraTypeName = type.getName();
            if (!existsTordeTraTypeWithName(tordeTraTypeName)) {
                throw new IllegalArgumentException();
            }

            attributeDataType = new SandboxAttributeDataType();
            attributeDataType.setTordeTraTypeName(tordeTraTypeName);
            // Built-in names are recorded with the SMART_PARAM source. isCollection and isSubPath
            // stop their walk at attributes with this source.
            attributeDataType.setTypeDefinedBy(TypeDefinitionSource.SMART_PARAM);
        }

        // sandbox type and check its existence
        if (type.isDefinedBySandbox()) {
            Integer typeId = type.getSandboxTypeId();
            SandboxType sandboxType = definition.getDefinedTypeById(typeId);
            if (sandboxType == null) {
                throw new IllegalArgumentException();
            }

            attributeDataType = new SandboxAttributeDataType();
            attributeDataType.setSandboxType(sandboxType);
            // SANDBOX_DEFINITION is the source that lets findAttributeByPath, isCollection and
            // isSubPath descend into the referenced type.
            attributeDataType.setTypeDefinedBy(TypeDefinitionSource.SANDBOX_DEFINITION);
        }

        return attributeDataType;
    }

    @Override
    @Transactional
    public void deleteAttribute(final Integer attrId) {
        // An unknown id is ignored silently. Removal goes through the owning type's
        // removeAttribute, with no DAO delete call.
        attributeDao.findById(attrId).ifPresent(attr -> removeAttrFromType(attrId, attr));
    }

    private void removeAttrFromType(final Integer attrId, final SandboxAttribute attr) {
        final SandboxType type = attr.getType();
        type.removeAttribute(attrId);
    }

    @Override
    @Transactional
    public void changeAttributeSuggestedValuesConfiguration(
            SuggestedValueConfigurationDto settings) {

        // The provider name must match a registered bean name. It is checked before the attribute
        // lookup, so an unknown provider fails with IllegalArgumentException even for a missing
        // attribute. A missing attribute with a known provider fails with IllegalStateException.
        if (!existsValueProviderTypeWithName(settings.getValueProviderName())) {
            throw new IllegalArgumentException();
        }

        SandboxAttribute attribute = getInnerAttributeById(settings.getAttributeId());
        SuggestedValueConfiguration conf = attribute.getSuggestedValueConfiguration();
        // The configuration is created and attached on first use. Afterwards the same object is
        // reused, and its provider name and settings are overwritten in place.
        if (conf == null) {
            conf = new SuggestedValueConfiguration();
            attribute.setSuggestedValueConfiguration(conf);
        }

        conf.setValueProviderName(settings.getValueProviderName());
        // The assembler writes the DTO's settings into the configuration through readerWriter,
        // before the attribute is saved.
        assembler.writeValueProviderSettings(readerWriter, conf, settings);
        attributeDao.save(attribute);
    }

    @Override
    public void removeAll(final String profileCode) {

        log.info("Trying to remove whole context for profile {}", profileCode);

        // Bulk-deletes every type found for the profile in one call, without the usage check that
        // deleteType applies.
        final List<SandboxType> types = this.typeDao.findAllByDefinitionName(profileCode);

        typeDao.deleteAll(types);

        log.info("All types and attributes for profile {} removed", profileCode);
    }


    @Override
    @Transactional
    public void removeAllExceptRoot(final String profileCode) {

        log.info("Trying to remove whole context without root for profile {}", profileCode);

        // The context-model type is kept. Every other type is removed one by one through
        // deleteTypeAndItsAttributes, which first drops the attributes that use it. toList() gives
        // an unmodifiable list.
        final List<SandboxType> types = this.typeDao.findAllByDefinitionName(profileCode)
                .stream().filter(it -> !it.isContextModel()).toList();

        types.forEach(it -> this.deleteTypeAndItsAttributes(it.getId(), profileCode));

        log.info("All types and attributes without root for profile {} removed", profileCode);
    }


    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getTypeById(
            final Integer id) {

        // A missing id gives null, not an exception.
        return typeDao.findById(id).map(assembler::convert).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public ContextAttributeDto getAttributeById(final Integer id) {

        // A missing id gives null, not an exception.
        return attributeDao.findById(id).map(assembler::convert).orElse(null);
    }

    private SandboxAttribute getInnerAttributeById(
            final Integer id) {

        // Fails with IllegalStateException. The change methods rely on this instead of null
        // checks.
        return attributeDao.findById(id).orElseThrow(() -> new IllegalStateException(
                "Attribute was not found with id: " + id));
    }

    @Override
    @Transactional(readOnly = true)
    public SuggestedValueConfigurationDto getAttributeSuggestedValueConfigurationById(final Integer id) {

        // Gives null for an unknown attribute. An attribute without a configuration still reaches
        // the assembler, with a null configuration.
        return attributeDao.findById(id).map(attr -> assembler.convert(readerWriter, id, attr.getSuggestedValueConfiguration())).orElse(null);
    }

    @Override
    public SuggestedValueConfigurationDto toDto(final Integer attributeId,
                                                final String valueProviderName,
                                                final String valueProviderSettings) {
        // Converts a provider name and its serialized settings without any database access.
        return assembler.convert(readerWriter, attributeId, valueProviderName, valueProviderSettings);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContextTypeDto> getAllTypes(final String profile) {
        return getDefinedTypes(profile);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContextDataTypeDto> getAvailableDataTypes(final String currentProfileCode) {
        // A new list is built on each call, so callers cannot change the static registry through
        // it. The built-in DTO instances themselves are shared.
        final List<ContextDataTypeDto> list = new ArrayList<>();

        // TordeTra types come first, in engine order, followed by the profile's own types.
        list.addAll(tordeTraDataTypeRegistry.values());
        list.addAll(this.typeDao.findAllDataTypesByDefinitionName(currentProfileCode));

        return list;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ContextAttributeDto> getAllAttributes(final Integer typeId) {
        // An unknown type fails with IllegalStateException. Each DTO gets the containing type id
        // set explicitly, and the list is sorted by the DTO's natural ordering.
        final SandboxType type = getInnerTypeById(typeId);

        final List<ContextAttributeDto> list = new ArrayList<>();
        Set<SandboxAttribute> attributes = type.getDefinedAttributes();
        for (SandboxAttribute attribute : attributes) {
            ContextAttributeDto dto = assembler.convert(attribute);
            dto.setContainingTypeId(typeId);
            list.add(dto);
        }

        Collections.sort(list);
        return list;
    }

    private List<ContextTypeDto> getDefinedTypes(final String profile) {

        // Types are returned in DAO order, unsorted, one DTO per type.
        final List<SandboxType> types = typeDao.findAllByDefinitionName(profile);

        final List<ContextTypeDto> list = new ArrayList<>();
        for (SandboxType type : types) {
            list.add(assembler.convert(type));
        }

        return list;
    }


    @Override
    public boolean existsTordeTraTypeWithName(final String tordeTraTypeName) {
        // Exact, case-sensitive key lookup in the static registry built at class load.
        return tordeTraDataTypeRegistry.containsKey(tordeTraTypeName);
    }

    @Override
    public boolean existsValueProviderTypeWithName(final String valueProviderTypeName) {
        // Lookup by bean name. It is false for any name before the first context refresh.
        return suggestedValuesProvidersRegistry.containsKey(valueProviderTypeName);
    }

    // built-in parameter data types, keyed by type name, in the order given by the engine
    private static final Map<String, ContextDataTypeDto> tordeTraDataTypeRegistry = new LinkedHashMap<>();


    static {
        // Runs once at class load. LinkedHashMap keeps the order of ConstantsUtil.getTypes(). A
        // repeated name keeps its first position, but its value is replaced by a new DTO.
        for (String type : ConstantsUtil.getTypes()) {
            tordeTraDataTypeRegistry.put(type, new ContextDataTypeDto(type));
        }
    }


    private Optional<SandboxAttribute> findAttributeByName(final String propertyName,
                                                           final String currentProfileCode) {
        // With no context-model type for the profile, nothing can be resolved and the result is
        // empty.
        SandboxType rootType = typeDao.findContextModelTypeByDefinitionName(currentProfileCode);
        if (rootType == null) {
            return Optional.empty();
        }
        return findAttributeByPath(rootType, propertyName, currentProfileCode);
    }

    /**
     * Resolves a dotted property path starting from the context model. Each element is looked up
     * as an attribute of the current type. A sandbox-typed attribute moves the walk into its type,
     * while a TordeTra-typed one keeps the current type. An element that is not an attribute may
     * instead name a type of the profile (case-insensitive); the walk then continues from that
     * type and looks up an attribute with the same name there. The attribute reached by the last
     * element is returned, or empty if none.
     */
    private Optional<SandboxAttribute> findAttributeByPath(final SandboxType rootType,
                                                           final String propertyName,
                                                           final String currentProfileCode) {

        log.debug("Start looking for context attribute. Property name: {}, root type: {}, profile code: {} ", propertyName, rootType, currentProfileCode);
        // StringUtils.split drops empty elements, so "a..b" is walked as "a.b". An empty path
        // gives no elements, so attribute stays null and the result is empty.
        String[] propertyPath = StringUtils.split(propertyName, ATTRIBUTE_SEPARATOR);

        SandboxType type = rootType;
        SandboxAttribute attribute = null;
        for (String singlePathElement : propertyPath) {
            // Index suffixes are cut off, so "items[2]" is looked up as "items".
            final String extractedSinglePathElement = extractPropertyName(singlePathElement);
            attribute = type.getAttributeByName(extractedSinglePathElement);
            if (attribute != null) {
                final SandboxAttributeDataType attributeType = attribute.getDataType();
                // Example: "client.address.city", where client has sandbox type Client, address
                // has sandbox type Address and city is built-in. The walk moves Client, then
                // Address, and finds city on Address.
                type = attributeType != null && attributeType.getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION ? attributeType.getSandboxType() : type;
            } else {
                // the element may name a type of the profile; continue from that type
                final SandboxType newRootType = typeDao.findByNameCaseInsensitive(currentProfileCode, extractedSinglePathElement);
                // The DAO match is checked again by comparing names ignoring case. If no type is
                // found or the names differ, the walk ends with an empty result.
                if (isNotPresent(newRootType, extractedSinglePathElement)) {
                    //means that we reached the end without result
                    log.debug("Can not find attribute for element: {}", singlePathElement);
                    return Optional.empty();
                }
                // Example: for "Client.name" where the root has no "Client" attribute, the type
                // Client is found. The attribute "Client" on it may be null, and the walk
                // continues with "name" on Client, giving that attribute.
                attribute = newRootType.getAttributeByName(extractedSinglePathElement);
                type = newRootType;
            }
        }
        log.debug("Found context attribute {}", attribute);
        return Optional.ofNullable(attribute);
    }

    private boolean isNotPresent(SandboxType newRootType, String extractedSinglePathElement) {
        return newRootType == null || !StringUtils.equalsAnyIgnoreCase(extractedSinglePathElement, newRootType.getName());
    }

    private Collection<String> getSuggestedValues(
            final SandboxAttribute sxAttribute,
            final String profileCode) {

        StopWatch watch = new StopWatch();
        watch.start();
        // The stopwatch starts before the null checks, so the early returns skip the timing log. A
        // null attribute, no configuration, an unknown provider name or a null provider result all
        // give an empty list.
        if (sxAttribute == null) {
            return Collections.emptyList();
        }

        final SuggestedValueConfiguration conf = sxAttribute.getSuggestedValueConfiguration();
        if (conf == null) {
            return Collections.emptyList();
        }

        final SuggestedValuesProvider provider = suggestedValuesProvidersRegistry.get(conf.getValueProviderName());
        Collection<String> result = null;
        if (provider != null) {
            // Stored settings are deserialized with readMap on every call and passed to the
            // provider together with the profile code.
            result = provider.getSuggestedValues(readerWriter.readMap(conf.getValueProviderSettings()), profileCode);
        }

        watch.stop();
        log.debug("Loading suggested values time: {} ms", watch.getTotalTimeMillis());
        return result == null ? Collections.emptyList() : result;
    }

    @Override
    public List<String> getAvailableSuggestedValuesProvidersNames() {
        // The copy stops callers from changing the registry. Its order follows the HashMap and is
        // unspecified.
        return new ArrayList<>(suggestedValuesProvidersRegistry.keySet());
    }

    @Override
    public Map<String, SuggestedValuesProvider> getAvailableSuggestedValuesProviders() {
        // Shallow copy: the map is new, but the provider instances are shared.
        return new HashMap<>(suggestedValuesProvidersRegistry);
    }

    @Override
    @Transactional(readOnly = true)
    public FormProperty getFormPropertyOrDefault(final String propertyName,
                                                 final String defaultType,
                                                 final String currentProfileCode) {

        FormProperty formProperty = this.getFormProperty(propertyName, currentProfileCode);

        // Fallback for unresolved paths. The name and description are both propertyName, the type
        // is defaultType, and the suggested values are null rather than an empty list.
        if (formProperty == null) {
            formProperty = new FormProperty();
            formProperty.setName(propertyName);
            formProperty.setType(defaultType);
            formProperty.setDescription(propertyName);
            formProperty.setSuggestedValues(null);
        }

        return formProperty;
    }

    @Override
    @Transactional(readOnly = true)
    public FormProperty getFormProperty(final String propertyName,
                                        final String currentProfileCode) {
        // Null when the profile has no context model or the path does not resolve.
        return findAttributeByName(propertyName, currentProfileCode)
                .map(attribute -> this.createFormProperty(attribute, propertyName, currentProfileCode)).orElse(null);
    }

    private FormProperty createFormProperty(final SandboxAttribute attribute,
                                            final String propertyName,
                                            final String currentProfileCode) {
        FormProperty formProperty = new FormProperty();
        formProperty.setName(propertyName);
        // For data types built from a sandbox type, prepareAttributeDataType sets no built-in
        // name. A blank description falls back to propertyName.
        formProperty.setType(attribute.getDataType().getTordeTraTypeName());
        formProperty.setDescription(StringUtils.isBlank(attribute.getDescription()) ? propertyName : attribute.getDescription());
        formProperty.setSuggestedValues(getSuggestedValues(attribute, currentProfileCode));
        return formProperty;
    }

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        // Cleared first, so each refresh rebuilds the registry from scratch and no provider from
        // an earlier refresh remains. Beans of ancestor contexts are included, keyed by bean name.
        suggestedValuesProvidersRegistry.clear();
        final ApplicationContext ctx = event.getApplicationContext();
        suggestedValuesProvidersRegistry.putAll(BeanFactoryUtils.beansOfTypeIncludingAncestors(ctx, SuggestedValuesProvider.class));
        log.debug("Registered suggested values providers: {}", suggestedValuesProvidersRegistry.keySet());
    }

    /**
     * Gets full list of all paths/attributes for sandbox
     *
     * @return all possible attributes list for sandbox
     */
    @Override
    @Transactional(readOnly = true)
    @Cacheable("context.paths")
    public List<String> getFullPathForAllAttributes(final String currentProfileCode) {
        log.debug("enter getFullPathForAllAttributes");

        StopWatch watch = new StopWatch();
        watch.start();

        // No context model gives an empty list. Results are cached per profile code, and none of
        // the write methods in this class evict this cache.
        SandboxType root = this.getRoot(currentProfileCode);
        if (root == null) {
            return Collections.emptyList();
        }
        // A new helper is used on each call to collect every path below the root.
        List<String> paths = new SandboxHelper().findAllSandboxPaths(root);

        watch.stop();
        log.debug("leave getFullPathForAllAttributes, size={}, time={} ms", paths.size(), watch.getTotalTimeMillis());

        return paths;
    }

    private SandboxType getRoot(final String currentProfileCode) {
        // Null when the profile has no context-model type. The callers check for this null.
        SandboxType root = this.typeDao.findContextModelTypeByDefinitionName(currentProfileCode);
        log.debug("found root: {}", root);
        return root;
    }

    /**
     * Follows the path until an unknown or TordeTra-typed attribute, and reports whether the
     * last attribute reached is multivalue. For "x.y", where x is a multivalue TordeTra
     * attribute, the result is true without y being checked. Index suffixes such as "[0]" are not
     * stripped here, so "items[0]" does not match "items".
     */
    @Override
    @Transactional
    public boolean isCollection(final String path, final String currentProfileCode) {
        StopWatch watch = new StopWatch();
        watch.start();

        if (StringUtils.isBlank(path)) {
            return false;
        }

        SandboxType root = this.getRoot(currentProfileCode);
        if (root == null) {
            log.warn("No context found for profile {}", currentProfileCode);
            return false;
        }
        String[] tokens = EngineUtil.split(path, ATTRIBUTE_SEPARATOR);

        SandboxType type = root;
        SandboxAttribute attr = null;
        for (String propertyName : tokens) {
            attr = type.getAttributeByName(propertyName);
            // The walk stops at a missing, untyped or built-in attribute, and attr keeps the last
            // value looked up. Example: "orders.total", where orders is a multivalue sandbox
            // attribute of type Order and total is a single built-in one, ends on total and gives
            // false. "orders" alone gives true.
            if (attr == null || attr.getDataType() == null || attr.getDataType().getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
                break;
            }
            // A sandbox-typed attribute moves the walk into its referenced type for the next
            // element.
            type = attr.getDataType().getSandboxType();
        }

        watch.stop();
        log.debug("leave isCollection, time={} ms", watch.getTotalTimeMillis());
        return attr != null && attr.isMultivalue();
    }

    @Override
    @Transactional
    public boolean isSubPath(final String path, final String currentProfileCode) {
        // Uses the same walk as isCollection, but strips index suffixes. True only when the last
        // attribute reached is single-valued and sandbox-typed. Example: "client" gives true,
        // "client.name" with a built-in name gives false, and "orders[0]" with a multivalue orders
        // gives false. A missing element leaves attr null, which gives false.
        long t = System.currentTimeMillis();
        if (StringUtils.isBlank(path)) {
            return false;
        }

        SandboxType root = this.getRoot(currentProfileCode);
        if (root == null) {
            log.warn("No context found for profile {}", currentProfileCode);
            return false;
        }
        String[] tokens = EngineUtil.split(path, ATTRIBUTE_SEPARATOR);

        SandboxType type = root;
        SandboxAttribute attr = null;
        for (String token : tokens) {
            String propertyName = extractPropertyName(token);

            attr = type.getAttributeByName(propertyName);
            if (attr == null || attr.getDataType() == null || attr.getDataType().getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
                break;
            }
            type = attr.getDataType().getSandboxType();
        }

        log.debug("leave isSubPath, time={}", System.currentTimeMillis() - t);
        return attr != null && !attr.isMultivalue() && attr.getDataType() != null && attr.getDataType().getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION;
    }

    private String extractPropertyName(final String token) {
        // Cuts at the first "[", so "items[0][1]" gives "items". A token starting with "[" gives
        // "".
        if (token.contains("[")) {
            return token.substring(0, token.indexOf('['));
        } else {
            return token;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getTypeByName(final String name,
                                        final String profileCode) {

        // Matches on profile code and name. A missing type is passed to the assembler as is,
        // rather than mapped to null here as getTypeById does.
        final SandboxType type = this.typeDao.findByName(profileCode, name);
        return assembler.convert(type);
    }


    @Override
    @Transactional(readOnly = true)
    public ContextTypeDto getTypeByNameCaseInsensitive(final String name,
                                                       final String profileCode) {

        // The same case-insensitive lookup that findAttributeByPath uses when a path element is
        // not an attribute.
        final SandboxType type = this.typeDao.findByNameCaseInsensitive(profileCode, name);
        return assembler.convert(type);
    }

    @Override
    @Transactional(readOnly = true)
    public ContextAttributeDto getAttributeByTypeIdAndName(final int typeId, final String attributeName) {

        SandboxAttribute type = this.attributeDao.findByTypeIdAndName(typeId, attributeName);
        // Null when the type has no attribute with that name.
        return type == null ? null : assembler.convert(type);
    }

    /**
     * attempt to remove Suggested Value configuration for Attribute with ID
     *
     * @param attributeId ID of {@link SuggestedValueConfiguration}
     */
    @Override
    public void deleteSuggestedValue(Integer attributeId) {
        // No existence check is made, and the attribute entity is neither loaded nor changed here.
        suggestedValueDao.deleteById(attributeId);
    }

    private void updateTimestamp(final String profile) {
        // Called by changeType, changeAttribute and the delete-type methods after their writes,
        // using the profile code as the definition name.
        definitionDao.updateTimestamp(profile);
    }

    /**
     * Get context (sandbox) for profile.
     *
     * @param profile profile code
     * @return Sandbox for given profile.
     */
    @Override
    public GmoSandbox getContext(final String profile) {
        // A new loader and DAO are built over the injected data source for each call; nothing is
        // kept between calls.
        return this.getGmoSandboxService().getSandbox(profile, true, true);
    }

    @Override
    public BundleDef getBundleDef(final String profile) {
        // Built the same way as getContext, with a new loader for each call, but returns the
        // bundle definition.
        return this.getGmoSandboxService().getDefinition(profile, true, true);
    }

    @Override
    @Transactional
    public String getType(final String path, final String currentProfileCode) {
        // A null profile fails, a null path gives "string", and a missing context model fails with
        // IllegalArgumentException. An unresolved path also gives "string". If getTordeTraTypeName
        // returns null, Optional.map yields empty and the result is "string" as well.
        if (currentProfileCode == null) {
            throw new IllegalArgumentException("Select profile to get context");
        }
        // no path given, fall back to the string type
        if (path == null) {
            return "string";
        }
        final SandboxType root = this.getRoot(currentProfileCode);
        if (root == null) {
            throw new IllegalArgumentException("Cannot find context for profile " + currentProfileCode);
        }
        return this.findAttributeByPath(root, path, currentProfileCode)
                             .map(this::getTordeTraType)
                             .orElse("string");
    }

    private String getTordeTraType(final SandboxAttribute attribute) {
        final SandboxAttributeDataType dataType = attribute.getDataType();
        // An attribute with no data type at all fails with MissingContextAttributeTypeException
        // instead of falling back to "string".
        if (dataType != null) {
            return dataType.getTordeTraTypeName();
        } else {
            throw new MissingContextAttributeTypeException("missing smart param type in attribute " + attribute.getId());
        }
    }

    private GmoSandboxLoader getGmoSandboxService() {
        // A new loader and DAO are created for each call, over the data source injected in the
        // constructor.
        return new GmoSandboxLoader(new GmoSandboxDao(this.dataSource));
    }
}

/*
 * Synchronizes a profile's stored context type definitions with a parsed BundleDef in two steps.
 * prepare loads the profile's current sandbox, substitutes an empty one when none is stored, and
 * lets ContextActionQueuePreparer turn the comparison into a ContextActionQueue. save replays that
 * queue through ContextTypesDefinitionService: new types first, then their attributes, then
 * changes to existing types, then deletions. The queue carries the profile and the BundleDef, so
 * save needs only the queue.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandbox;
import io.oblevik.persistence.sandbox.GmoSandboxAttribute;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;
import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

/**
 * Sandbox importer helps synchronize actual context type definitions with parsed and provided BundleDef.
 *
 */
@Component
public class SandboxImporter {

  private static final Logger log = LoggerFactory.getLogger(SandboxImporter.class);

  private final ContextTypesDefinitionService service;
  /**
   * Built here rather than injected, and used only by prepare.
   */
  private final ContextActionQueuePreparer preparer;


  @Autowired
  public SandboxImporter(ContextTypesDefinitionService service) {
    this.service = service;
    this.preparer = new ContextActionQueuePreparer();
  }


  public ContextActionQueue prepare(BundleDef def, String profile) {
    log.debug("enter prepare, profile={}", profile);
    GmoSandbox current = service.getContext(profile);

    // if no sandbox exists, create an empty one as base
    if (current == null) {
      current = createEmptySandbox();
    }

    // Nothing is written here; storage changes only when the returned queue is passed to save.
    return preparer.prepare(current, def, profile);
  }

  /**
   * Creates an empty sandbox object
   */
  private GmoSandbox createEmptySandbox() {
    // The base sandbox holds no entities, so nothing in the bundle has a stored counterpart in it.
    Collection<GmoSandboxEntity> emptyList = Collections.emptyList();
    return new GmoSandbox(0, emptyList);
  }


  /**
   * Every step runs in one Spring transaction, so under Spring's default rules a runtime exception
   * from any service call rolls back the writes made before it.
   */
  @Transactional
  public void save(ContextActionQueue queue) {

    log.debug("enter save, persisting sandbox action queue: \n{}", queue);
    long startTime = System.currentTimeMillis();

    String profile = queue.getProfile();
    BundleDef def = queue.getDef();


    // All new types are defined before any attribute is written because toDto resolves a
    // non-simple attribute type by name. In a single pass, an attribute pointing at a new type
    // that comes later in the list would find no such type.
    for (GmoSandboxEntity type : queue.getTypesToCreate()) {
      log.debug(" creating new type: {}", type);
      ContextTypeDto typeDto = convertToType(type, def);
      service.defineType(profile, typeDto);
    }

    for (GmoSandboxEntity type : queue.getTypesToCreate()) {
      log.debug(" filling new type: {}", type);
      // The new type's id exists only after defineType, so the type is read back by name to supply
      // the containing type id.
      ContextTypeDto dbType = service.getTypeByName(type.getName(), profile);
      int typeId = dbType.getId();
      for (GmoSandboxAttribute attr : type.getAttributes()) {
        ContextAttributeDto dto = toDto(attr, typeId, null, profile);
        log.debug("   creating attr: {}", dto);
        service.defineAttribute(dto, profile);
      }
    }

    for (ContextTypeDiff diff : queue.getTypesToUpdate()) {
      log.debug(" updating: {}", diff.getTypeName());
      ContextTypeDto typeDto = service.getTypeByName(diff.getTypeName(), profile);
      updateType(diff, typeDto, queue);
    }

    for (GmoSandboxEntity type : queue.getTypesToDelete()) {
      log.debug(" deleting: {}", type.getName());
      service.deleteTypeFull(type.getId(), profile);
    }

    log.debug("leave save, time={}", System.currentTimeMillis() - startTime);
  }


  private void updateType(ContextTypeDiff diff, ContextTypeDto typeDto, ContextActionQueue queue) {

    String profileCode = queue.getProfile();

    // update metadata
    if (diff.isMetadataChanged()) {
      log.debug("   updating metadata to: {}", diff.getNext());
      ContextTypeDto nextDto = convertToType(diff.getNext(), queue.getDef());
      // convertToType leaves the id unset, so the stored id is copied in to make changeType target
      // the existing type.
      nextDto.setId(typeDto.getId());
      service.changeType(nextDto, profileCode);
    }

    // create new attributes
    for (GmoSandboxAttribute attr : diff.getAttrsToCreate()) {
      ContextAttributeDto dto = toDto(attr, typeDto.getId(), null, profileCode);
      log.debug("   creating attr: {}", dto);
      service.defineAttribute(dto, profileCode);
    }

    // update attributes
    for (GmoSandboxAttribute attr : diff.getAttrsToUpdate()) {
      // The stored attribute is matched by name only, and its id is reused so that changeAttribute
      // updates that attribute.
      ContextAttributeDto currAttr = service.getAttributeByTypeIdAndName(
          typeDto.getId(), attr.getName());
      ContextAttributeDto dto = toDto(attr, typeDto.getId(), currAttr.getId(), profileCode);
      log.debug("   updating attr: {}", dto);
      service.changeAttribute(dto, profileCode);
    }

    // delete attributes
    for (GmoSandboxAttribute attr : diff.getAttrsToDelete()) {
      log.debug("   deleting attr: {}", attr);
      // Removal uses the id carried by the sandbox attribute, with no lookup by name.
      service.deleteAttribute(attr.getId());
    }
  }


  /**
   * Creates an SXTD attribute object from a sandbox attribute.
   *
   * @param attrId is the existing attribute id. If not null, we assume that this is the update operation.
   */
  private ContextAttributeDto toDto(GmoSandboxAttribute attr, int typeId, Integer attrId,
                                    String profileCode) {
    ContextAttributeDto dto = new ContextAttributeDto();
    dto.setId(attrId);
    dto.setName(attr.getName());
    dto.setContainingTypeId(typeId);
    dto.setMultivalue(attr.isCollection());
    dto.setDescription(attr.getDescription());

    ContextDataTypeDto dataType;
    // Simple attributes become SMART_PARAM with no referenced type id. All others become SANDBOX
    // and carry the id of the named type from the same profile, so that type must already be
    // stored.
    if (attr.isSimpleType()) {
      dataType = new ContextDataTypeDto("SMART_PARAM", attr.getType(), null);
    } else {
      dataType = new ContextDataTypeDto("SANDBOX", attr.getType(),
          service.getTypeByName(attr.getType(), profileCode).getId());
    }
    dto.setDataType(dataType);
    dto.setGmoColumnName(attr.getColumnName());
    // Enum.valueOf needs the binding text to match a constant exactly and throws
    // IllegalArgumentException otherwise.
    dto.setGmoPersistence(SandboxAttrGmoPersistence.valueOf(attr.getGmoBinding()));
    return dto;
  }


  private ContextTypeDto convertToType(GmoSandboxEntity type, BundleDef def) {
    ContextTypeDto dto = new ContextTypeDto();
    dto.setName(type.getName());
    dto.setDescription(type.getDesc());
    dto.setContextModel(type.isRoot());

    // updating other metadata based on actual BundleDef
    TupleDef mapping = def.getTupleDef(type.getName(), true);
    // Without a matching tuple in the bundle, the table name stays unset.
    if (mapping != null) {
      dto.setGmoTableName(mapping.getTableName());
    }
    return dto;
  }

}

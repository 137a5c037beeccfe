/*
 * Reads an xlsx context model from a byte stream, validates it and writes its types, attributes
 * and suggested-value configurations into one profile through ContextTypesDefinitionService.
 * validateData must run first: it stores the profile code and the validated content that
 * getAllErrors, isContextExcelEmpty and saveData read. saveData takes a snapshot of the existing
 * types, then saves types, attributes and suggested values in that order. Each stage fills a map
 * from name to id (typesIds, attributesIds) that the next stage looks up, so the order cannot
 * change. Progress goes to two optional listeners, one per stage and one per item.
 */
package pl.dormezo.mpp.imports.context;

import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.utils.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.validation.ContextExcelValidator;
import pl.dormezo.mpp.mp.context.validation.ContextExcelValidator.ValidatedContextAttribute;
import pl.dormezo.mpp.mp.context.validation.ContextExcelValidator.ValidatedContextSuggestedValue;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Imports an xlsx workbook representing the context model (SXTD model).
 */
public class ContextExcelImporter {

  private static final Logger log = LoggerFactory.getLogger(ContextExcelImporter.class);

  /**
   * Context definition service.
   */
  protected ContextTypesDefinitionService service;

  /**
   * Progress listener.
   */
  protected ProgressListener progressListener;

  /**
   * Listener called within single file import.
   */
  protected IntegerProgressListener detailProgressListener;

  /**
   * Context workbook.
   */
  protected XSSFWorkbook workbook;

  /**
   * Validated workbook content, filled by validateData and read by the save stages.
   */
  private List<ContextTypeDto> importTypes;
  private Set<ValidatedContextAttribute> importAttributes;
  /**
   * Compared with "type-attribute" strings in deleteExistingNotIncludedInImport, so an existing
   * attribute survives only when its key in that form is present here.
   */
  private Set<String> attributeKeys;// keys from excel file to verify by reading from system and deleting when extending
  private Set<ValidatedContextSuggestedValue> importSuggestedValues;

  /**
   * Maps a type name to its id; saveTypes fills it, and saveAttributes reads it for the containing
   * type and for SANDBOX data types.
   */
  private Map<String, Integer> typesIds;
  /**
   * Maps "typeName-attributeName" to the attribute id; saveAttributes fills it and
   * saveSuggestedValues reads it.
   */
  private Map<String, Integer> attributesIds;

  /**
   * Snapshot of the profile's types, each with its attributes, taken before saving; saveTypes uses
   * its keys to find the types to delete.
   */
  private Map<ContextTypeDto, List<ContextAttributeDto>> existingContextMap;

  private String currentProfileCode;

  /**
   * When true, saveTypes deletes existing types of the profile that are not among the imported
   * types.
   */
  protected boolean removeOldTypes;

  /**
   * Performs the validation.
   *
   * @param baos               Output stream
   * @param currentProfileCode The current profile code.
   * @throws IOException on exception.
   */
  protected void validateData(ByteArrayOutputStream baos, String currentProfileCode) throws IOException {
    // The profile is checked before the workbook is parsed, so a missing profile fails without
    // reading the bytes.
    if(currentProfileCode == null) {
      throw new HyperonException(Messages.message("sandbox.model.import.error.noProfile"));
    }
    this.currentProfileCode = currentProfileCode;

    this.workbook = new XSSFWorkbook(new ByteArrayInputStream(baos.toByteArray()));

    ContextExcelValidator importer = new ContextExcelValidator(workbook);

    // A false result aborts before any types, attributes or suggested values are read.
    if(!importer.validateContextModel()) {
      throw new IOException("Import file has more than 1 ContextModel");
    }

    // saveData, getAllErrors and isContextExcelEmpty all read the fields set here, so validateData
    // must complete before any of them is called.
    this.importTypes = importer.validateTypes();
    this.importAttributes = importer.validateAttributes();

    this.attributeKeys = importer.getAttributeCodes();

    this.importSuggestedValues = importer.validateSuggestedValue();
  }


  /**
   * Gathers the error descriptions of invalid attributes, then of invalid suggested values; types
   * carry no correctness flag and add nothing. An empty list means no such errors.
   */
  protected List<String> getAllErrors() {
    List<String> errors = new ArrayList<>();

    for(ValidatedContextAttribute vsa : importAttributes) {
      if(!vsa.isCorrect()) {
        errors.add(vsa.getErrorDescription());
      }
    }

    for(ValidatedContextSuggestedValue vsv : importSuggestedValues) {
      if(!vsv.isCorrect()) {
        errors.add(vsv.getErrorDescription());
      }
    }

    return errors;
  }

  /**
   * Updates according to validated entities. Notifies this.progressListener with no. of total objects to process.
   */
  protected void saveData() {
    // Each of the three stages (types, attributes, suggested values) announces one step to the
    // progress listener with this total.
    int howMany = 3; //howMany objects we want to notify progress listener with - number of Collections iterated
    // The snapshot must be taken before saveTypes changes the profile.
    prepareContextMap();
    updateProgressListener(Messages.message("context.model.excel.typesSheet"), howMany);
    saveTypes();
    updateProgressListener(Messages.message("context.model.excel.attributesSheet"), howMany);
    saveAttributes();
    updateProgressListener(Messages.message("context.model.excel.suggestedValuesSheet"), howMany);
    saveSuggestedValues();
  }

  private void prepareContextMap() {
    List<ContextTypeDto> existingTypes = service.getAllTypes(currentProfileCode);

    existingContextMap = new HashMap<>();
    for(ContextTypeDto existingType : existingTypes) {
      List<ContextAttributeDto> existingAttr = service.getAllAttributes(existingType.getId());
      existingContextMap.put(existingType, existingAttr);
    }
  }


  private void updateProgressListener(String message, int howMany) {
    if(progressListener != null) {
      progressListener.nextFile(message, howMany);
    }
  }

  private void saveTypes() {
    typesIds = new HashMap<>();
    int stepNo = 1;

    if(removeOldTypes) {
      // Holds the types that exist in the profile but are absent from the import; removeAll
      // matches them through ContextTypeDto.equals.
      List<ContextTypeDto> deleteTypes = new ArrayList<>(existingContextMap.keySet());
      deleteTypes.removeAll(importTypes);
      for(ContextTypeDto delType : deleteTypes) {
        service.deleteTypeAndItsAttributes(delType.getId(), currentProfileCode);
        log.debug("type {} is going to be deleted", delType);
        // Removing the deleted type keeps the snapshot in step with the profile.
        existingContextMap.remove(delType);
      }
    }

    for(ContextTypeDto type : importTypes) {
      updateDetailProgress(stepNo++, importTypes.size());
      // The lookup ignores case, so an imported "Policy" updates an existing "POLICY" rather than
      // creating a second type; typesIds is still keyed by the imported spelling.
      ContextTypeDto existingContextType = service.getTypeByNameCaseInsensitive(type.getName(), currentProfileCode);

      if(existingContextType == null) {
        // defineType returns the new id, which is stored under the imported name.
        typesIds.put(type.getName(), service.defineType(currentProfileCode, type));
      } else {
        updateExistingContextType(type, existingContextType);
      }
    }
  }


  private void updateExistingContextType(ContextTypeDto type, ContextTypeDto existingContextType) {
    // The imported DTO takes the existing id, so changeType updates that stored type.
    type.setId(existingContextType.getId());
    service.changeType(type, currentProfileCode);
    typesIds.put(type.getName(), existingContextType.getId());
  }

  private void updateDetailProgress(int current, int overall) {
    if(detailProgressListener != null) {
      detailProgressListener.nextStep(current, overall);
    }
  }

  private void saveAttributes() {
    this.attributesIds = new HashMap<>();
    int stepNo = 1;
    // Holds the type names whose stale attributes have already been removed, so each type is
    // cleaned once, at its first attribute in the import.
    Set<String> typeForWhichDeleteRun = new HashSet<>();
    for(ValidatedContextAttribute contextAttribute : importAttributes) {
      updateDetailProgress(stepNo++, importAttributes.size());

      // Cleanup runs before the correctness check, so a type whose attributes are all invalid
      // still loses the attributes that are absent from the file.
      deleteExistingNotIncludedInImport(typeForWhichDeleteRun, contextAttribute);

      if(!contextAttribute.isCorrect()) {
        continue;
      }

      // The attribute's type must have been saved by saveTypes, because its id is looked up by
      // name in typesIds.
      int typeId = typesIds.get(contextAttribute.getTypeName());

      ContextAttributeDto attribute = service.getAttributeByTypeIdAndName(typeId, contextAttribute.getAttributeName());

      // A new attribute has no id yet, and that null id later selects defineAttribute instead of
      // changeAttribute.
      if(attribute == null) {
        attribute = new ContextAttributeDto();
        attribute.setName(contextAttribute.getAttributeName());
        attribute.setContainingTypeId(typeId);
      }
      attribute.setMultivalue(contextAttribute.isMulti());
      attribute.setDescription(contextAttribute.getDescription());

      //type
      ContextDataTypeDto typeDto;
      // A SANDBOX attribute refers to another context type by name and takes that type's id from
      // typesIds; any other kind becomes SMART_PARAM with no id.
      if("SANDBOX".equals(contextAttribute.getAttributeType())) {
        typeDto = new ContextDataTypeDto("SANDBOX", contextAttribute.getAttributeTypeName(), typesIds.get(contextAttribute.getAttributeTypeName()));
      } else {
        typeDto = new ContextDataTypeDto("SMART_PARAM", contextAttribute.getAttributeTypeName(), null);
      }
      attribute.setDataType(typeDto);

      attribute.setGmoColumnName(contextAttribute.getGmoColumn());
      // The persistence text must match a SandboxAttrGmoPersistence constant name, because valueOf
      // throws IllegalArgumentException otherwise; null stays null.
      attribute.setGmoPersistence(contextAttribute.getGmoPersistence() != null ?
        SandboxAttrGmoPersistence.valueOf(contextAttribute.getGmoPersistence()) : null);

      // For example, type "Policy" and attribute "premium" give "Policy-premium", the key that
      // saveSuggestedValues looks up.
      String mapKey = contextAttribute.getTypeName() + "-" + contextAttribute.getAttributeName();

      if(attribute.getId() == null) {
        attributesIds.put(mapKey, service.defineAttribute(attribute, currentProfileCode));
      } else {
        attributesIds.put(mapKey, attribute.getId());
        service.changeAttribute(attribute, currentProfileCode);
      }

    }
  }

  private void deleteExistingNotIncludedInImport(Set<String> typeForWhichDeleteRun, ValidatedContextAttribute contextAttribute) {
    if(!typeForWhichDeleteRun.contains(contextAttribute.getTypeName())) {
      // Every stored attribute of the type whose "type-name" key is not among the file's attribute
      // keys is deleted.
      for(ContextAttributeDto attr : service.getAllAttributes(typesIds.get(contextAttribute.getTypeName()))) {
        if(!attributeKeys.contains(contextAttribute.getTypeName() + "-" + attr.getName())) {
          service.deleteAttribute(attr.getId());
        }
      }
      typeForWhichDeleteRun.add(contextAttribute.getTypeName());
    }
  }


  private void saveSuggestedValues() {
    int stepNo = 1;
    for(ValidatedContextSuggestedValue value : importSuggestedValues) {
      updateDetailProgress(stepNo++, importSuggestedValues.size());

      if(!value.isCorrect()) {
        continue;
      }

      // The suggested value's attribute must have been saved by saveAttributes under the same
      // "type-attribute" key.
      int attributeId = attributesIds.get(value.getTypeName() + "-" + value.getAttributeName());

      // An existing configuration is reused and overwritten; otherwise a new one is created.
      // Either way it is saved below.
      SuggestedValueConfigurationDto existing = service.getAttributeSuggestedValueConfigurationById(attributeId);

      if(existing == null) {
        existing = new SuggestedValueConfigurationDto();
      }

      existing.setAttributeId(attributeId);
      existing.setValueProviderName(value.getParameterName());
      existing.setValueProviderSettings(value.getValues());

      service.changeAttributeSuggestedValuesConfiguration(existing);
    }
  }

  /**
   * True only when the workbook yields no types, no attributes and no suggested values.
   */
  protected boolean isContextExcelEmpty() {
    return importTypes.isEmpty() && importAttributes.isEmpty() && importSuggestedValues.isEmpty();
  }

  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  public void setDetailProgressListener(IntegerProgressListener detailProgressListener) {
    this.detailProgressListener = detailProgressListener;
  }
}

/*
 * Reads an XLSX workbook whose first three sheets hold types, attributes and suggested values,
 * skips each sheet's header row, and turns the data rows into DTOs. Problems are recorded on the
 * returned objects as a correct flag and an HTML-escaped message; they are not thrown. The read
 * methods share state through typesCodes and attributeCodes, so validateTypes must run before
 * validateAttributes, and both must run before validateSuggestedValue. Otherwise a later step
 * dereferences a still-null set. validateContextModel reads the types sheet on its own and checks
 * that at most one type is marked as the context model.
 */
package pl.dormezo.mpp.mp.context.validation;

import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.service.converter.BooleanToYesNoStringConverter;

public class ContextExcelValidator {
    private static final Logger log = LoggerFactory.getLogger(ContextExcelValidator.class);

    private XSSFWorkbook workbook;
    private DataFormatter cellFormatter;

    /**
     * Names from column 0 of the types sheet. This stays null until readTypes runs.
     */
    private Set<String> typesCodes;
    /**
     * Keys of the form "type-attribute" built by readAttributes. readSuggestedValue looks up its
     * rows in this set.
     */
    private Set<String> attributeCodes;

    private BooleanToYesNoStringConverter booleanConverter;

    /**
     * Only stores the workbook. No sheet is read until one of the validate methods is called.
     */
    public ContextExcelValidator(XSSFWorkbook workbook) {
        cellFormatter = new DataFormatter();
        booleanConverter = new BooleanToYesNoStringConverter();
        this.workbook = workbook;
    }

    /**
     * Must be called first, because it fills typesCodes. Calling it again rebuilds the set from
     * the sheet.
     */
    public List<ContextTypeDto> validateTypes() {
        return readTypes();
    }

    /**
     * Needs typesCodes from an earlier validateTypes call, and fills attributeCodes for
     * validateSuggestedValue.
     */
    public Set<ValidatedContextAttribute> validateAttributes() {
        return readAttributes();
    }

    /**
     * Needs both typesCodes and attributeCodes, so validateTypes and validateAttributes must
     * already have run.
     */
    public Set<ValidatedContextSuggestedValue> validateSuggestedValue() {
        return readSuggestedValue();
    }

    private List<ContextTypeDto> readTypes() {

        List<ContextTypeDto> types = new ArrayList<>();
        typesCodes = new HashSet<>();

        XSSFSheet sheet = workbook.getSheetAt(0); // Types

        Iterator<Row> rowIterator = sheet.iterator();

        // The sheet iterator returns only rows that exist in the file. A sheet with no rows at all
        // makes this next() throw NoSuchElementException.
        rowIterator.next(); // skip header
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();

            // Type
            ContextTypeDto type = new ContextTypeDto();
            // DataFormatter gives "" for a missing cell, so names and the other text columns are
            // never null.
            String name = cellFormatter.formatCellValue(row.getCell(0));
            type.setName(name);
            type.setDescription(cellFormatter.formatCellValue(row.getCell(1)));
            // validateContextModel checks this same column 2 flag across all rows.
            type.setContextModel(booleanConverter
                    .toModel(cellFormatter.formatCellValue(row.getCell(2))));
            // getLastCellNum is one past the last cell index, so a row filled from column A to
            // column D returns 4. That means the optional column 3 is present.
            if (row.getLastCellNum() >= 4)
                type.setGmoTableName(cellFormatter.formatCellValue(row.getCell(3)));

            types.add(type);
            // A duplicated name appears once in the set, but both types remain in the returned
            // list.
            typesCodes.add(name);
        }
        return types;
    }

    private Set<ValidatedContextAttribute> readAttributes() {
        attributeCodes = new HashSet<>();
        Set<ValidatedContextAttribute> result = new HashSet<>();
        XSSFSheet sheet = workbook.getSheetAt(1); // Attributes

        Iterator<Row> rowIterator = sheet.iterator();

        // Attributes
        rowIterator.next(); // skip header
        // Counts only the data rows the iterator returns, starting at 1. Messages therefore number
        // rows from the first data row, not by their position in the sheet.
        int rowIndex = 1;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();

            String typeName = cellFormatter.formatCellValue(row.getCell(0));
            String attributeName = cellFormatter.formatCellValue(row.getCell(1));
            String attributeType = cellFormatter.formatCellValue(row.getCell(2));
            String attributeTypeName = cellFormatter.formatCellValue(row.getCell(3));
            boolean isMany = booleanConverter.toModel(cellFormatter.formatCellValue(row
                    .getCell(4)));
            String description = cellFormatter.formatCellValue(row.getCell(5));

            ValidatedContextAttribute vsa = new ValidatedContextAttribute(typeName, attributeName,
                    attributeType, attributeTypeName, isMany, description);

            // The GMO columns 6 and 7 are read only when the row reaches column index 7. Otherwise
            // gmoPersistence and gmoColumn stay null on the attribute.
            if (row.getLastCellNum() >= 8) {
                String gmoPersistence = cellFormatter.formatCellValue(row.getCell(6));
                String gmoColumn = cellFormatter.formatCellValue(row.getCell(7));

                if (gmoPersistence == null)
                    gmoPersistence = SandboxAttrGmoPersistence.NO.name();

                // Uppercasing lets "no" match the NO constant. An empty cell gives "", which no
                // constant matches, so a row that reaches column 7 with an empty persistence cell
                // is marked incorrect.
                gmoPersistence = gmoPersistence.toUpperCase();
                if (validPersistenceType(gmoPersistence))
                    vsa.setGmoPersistence(gmoPersistence);
                else {
                    vsa.setCorrect(false);
                    // The row number and the escaped cell text fill the placeholders of the
                    // localized message.
                    vsa.setErrorDescription(Messages.message(
                            "context.model.import.error.attributes.incorrectGmoPersistence",
                            rowIndex, StringEscapeUtils.escapeHtml4(gmoPersistence)));
                }
                vsa.setGmoColumn(gmoColumn);
            }

            // Exact, case-sensitive match against the names from the types sheet. Each failed
            // check overwrites errorDescription, so only the message from the last failed check
            // remains.
            if (!typesCodes.contains(typeName)) {
                vsa.setCorrect(false);
                vsa.setErrorDescription(Messages
                        .message(
                                "context.model.import.error.attributes.incorrectTypeInRowNr0ContainingAttribute1",
                                rowIndex, StringEscapeUtils.escapeHtml4(vsa.toString())));
            }
            // A SANDBOX attribute names another type in column 3, and that type must also exist on
            // the types sheet.
            if (attributeType.equals("SANDBOX")
                    && !typesCodes.contains(attributeTypeName)) {
                vsa.setCorrect(false);
                vsa.setErrorDescription(Messages
                        .message(
                                "context.model.import.error.attributes.incorrectAttributeTypeInRowNr0ContainingAttribute1",
                                rowIndex, StringEscapeUtils.escapeHtml4(vsa.toString())));
            }

            // The key is recorded even when the row is incorrect, so suggested values for a faulty
            // attribute still pass the attribute lookup.
            attributeCodes.add(typeName + "-" + attributeName);
            rowIndex++;

            // Set membership is decided by type and attribute name only. HashSet.add keeps the
            // first row and drops any later row with the same pair.
            result.add(vsa);
        }

        return result;
    }

    /**
     * Uses valueOf to test for an exact enum constant name. An unknown name raises
     * IllegalArgumentException, which is logged here and reported as false.
     */
    private boolean validPersistenceType(String gmoPersistence) {
        try {
            SandboxAttrGmoPersistence.valueOf(gmoPersistence.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Groups consecutive rows that share type, attribute and parameter into one entry whose map
     * collects column 3 to column 4. For example, rows (T,A,P,k1,v1), (T,A,P,k2,v2) and
     * (T,B,P,k3,v3) give {k1=v1,k2=v2} for (T,A,P) and {k3=v3} for (T,B,P). Only a change from the
     * previous row starts a group. A later, non-adjacent run with the same names forms a second
     * group, which the set then drops as equal to the first.
     */
    private Set<ValidatedContextSuggestedValue> readSuggestedValue() {
        Set<ValidatedContextSuggestedValue> result = new HashSet<>();

        XSSFSheet sheet = workbook.getSheetAt(2); // Suggested value

        Iterator<Row> rowIterator = sheet.iterator();

        rowIterator.next(); // skip header

        int rowIndex = 1;
        // "" means no group has started yet. It is also why a group whose type name is empty is
        // never emitted: its values are collected but never flushed.
        String previousType = "";
        String previousAttribute = "";
        String previousParameter = "";
        Map<String, String> values = new HashMap<>();
        // Validation results of the current group. They are reset whenever a new group starts, and
        // each description is read only while its flag is set.
        boolean typeError = false;
        String typeErrorDesc = null;
        boolean attributeError = false;
        String attributeErrorDesc = null;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();

            String typeName = cellFormatter.formatCellValue(row.getCell(0));
            String attributeName = cellFormatter.formatCellValue(row.getCell(1));
            String parameterName = cellFormatter.formatCellValue(row.getCell(2));

            boolean isNewRow = !typeName.equals(previousType)
                    || !attributeName.equals(previousAttribute)
                    || !parameterName.equals(previousParameter);
            if (isNewRow) {

                // When a new group begins, the finished previous group is emitted first, with any
                // errors found on its first row.
                if (wasAtLeastOneRowProcessed(previousType)) {
                    ValidatedContextSuggestedValue vsv = new ValidatedContextSuggestedValue(
                            previousType, previousAttribute, previousParameter, values);
                    if (typeError) {
                        vsv.setCorrect(false);
                        vsv.setErrorDescription(typeErrorDesc);
                    }
                    // This runs after the type check, so when both fail, the attribute message
                    // replaces the type message.
                    if (attributeError) {
                        vsv.setCorrect(false);
                        vsv.setErrorDescription(attributeErrorDesc);
                    }
                    result.add(vsv);
                }

                previousType = typeName;
                previousAttribute = attributeName;
                previousParameter = parameterName;
                typeError = false;
                attributeError = false;
                values = new HashMap<>();

                // Checked once per group, on its first row, so the reported row index is that of
                // the group's first row.
                if (!typesCodes.contains(typeName)) {
                    typeError = true;
                    typeErrorDesc = Messages
                            .message(
                                    "context.model.import.error.suggestedValues.incorrectTypeInRowNr0ContainingAttribute1",
                                    rowIndex, StringEscapeUtils.escapeHtml4(typeName));
                }

                if (!attributeCodes.contains(typeName + "-" + attributeName)) {
                    attributeError = true;
                    attributeErrorDesc = Messages
                            .message(
                                    "context.model.import.error.suggestedValues.incorrectAttributeInRow0",
                                    rowIndex, StringEscapeUtils.escapeHtml4(attributeName));
                }

            }

            // Within a group, a repeated column-3 key keeps the value from its last row.
            values.put(cellFormatter.formatCellValue(row.getCell(3)),
                    cellFormatter.formatCellValue(row.getCell(4)));
            rowIndex++;
        }

        // The final group has no following row to trigger its flush, so it is emitted here with
        // the same error handling as in the loop.
        if (wasAtLeastOneRowProcessed(previousType)) {
            ValidatedContextSuggestedValue vsv = new ValidatedContextSuggestedValue(previousType,
                    previousAttribute, previousParameter, values);
            if (typeError) {
                vsv.setCorrect(false);
                vsv.setErrorDescription(typeErrorDesc);
            }
            if (attributeError) {
                vsv.setCorrect(false);
                vsv.setErrorDescription(attributeErrorDesc);
            }
            result.add(vsv);
        }

        return result;

    }

    /**
     * True once a group with a non-empty type name has been started.
     */
    private boolean wasAtLeastOneRowProcessed(Object previousType) {
        return !"".equals(previousType);
    }

    /**
     * One attributes-sheet row together with its validation result. It starts out correct and is
     * switched to incorrect by the checks in readAttributes. Equality uses only type and attribute
     * name.
     */
    public static class ValidatedContextAttribute {

        private String typeName;
        private String attributeName;
        private String attributeType;
        private String attributeTypeName;
        private boolean multi;
        private String gmoPersistence;
        private String gmoColumn;
        private String description;
        private boolean correct;
        /**
         * Stays "" while the attribute is correct.
         */
        private String errorDescription = "";

        ValidatedContextAttribute(String typeName, String attributeName, String attributeType,
                String attributeTypeName, boolean multi, String description) {
            super();
            this.typeName = typeName;
            this.attributeName = attributeName;
            this.attributeType = attributeType;
            this.attributeTypeName = attributeTypeName;
            this.multi = multi;
            this.description = description;
            this.correct = true;
        }

        /**
         * Hashes the same two fields that equals compares, so rows with the same type and
         * attribute collide in a HashSet as intended.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
            result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ValidatedContextAttribute other = (ValidatedContextAttribute) obj;
            if (attributeName == null) {
                if (other.attributeName != null)
                    return false;
            } else if (!attributeName.equals(other.attributeName))
                return false;
            if (typeName == null) {
                return other.typeName == null;
            } else return typeName.equals(other.typeName);
        }

        /**
         * This text is HTML-escaped and embedded in the attribute error messages.
         */
        @Override
        public String toString() {
            return "[typeCode='" + typeName
                    + "', attributeCode='" + attributeName
                    + "']";
        }

        public String getTypeName() {
            return typeName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getAttributeType() {
            return attributeType;
        }

        public String getAttributeTypeName() {
            return attributeTypeName;
        }

        public boolean isMulti() {
            return multi;
        }

        public String getGmoPersistence() {
            return gmoPersistence;
        }

        public String getGmoColumn() {
            return gmoColumn;
        }

        public String getDescription() {
            return description;
        }

        public boolean isCorrect() {
            return correct;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public void setAttributeType(String attributeType) {
            this.attributeType = attributeType;
        }

        public void setAttributeTypeName(String attributeTypeName) {
            this.attributeTypeName = attributeTypeName;
        }

        public void setMulti(boolean multi) {
            this.multi = multi;
        }

        public void setGmoPersistence(String gmoPersistence) {
            this.gmoPersistence = gmoPersistence;
        }

        public void setGmoColumn(String gmoColumn) {
            this.gmoColumn = gmoColumn;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }
    }

    /**
     * One group of suggested-value rows with its validation result. Equality uses type, attribute
     * and parameter name, not the values map.
     */
    public static class ValidatedContextSuggestedValue {

        private String typeName;
        private String attributeName;
        private String parameterName;
        private Map<String, String> values;
        private boolean correct;
        private String errorDescription = "";

        ValidatedContextSuggestedValue(String typeName, String attributeName, String parameterName,
                Map<String, String> values) {
            super();
            this.typeName = typeName;
            this.attributeName = attributeName;
            this.parameterName = parameterName;
            // The map is stored as passed. readSuggestedValue creates a fresh map for each group,
            // so groups never share one.
            this.values = values;
            this.correct = true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
            result = prime * result + ((parameterName == null) ? 0 : parameterName.hashCode());
            result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ValidatedContextSuggestedValue other = (ValidatedContextSuggestedValue) obj;
            if (attributeName == null) {
                if (other.attributeName != null)
                    return false;
            } else if (!attributeName.equals(other.attributeName))
                return false;
            if (parameterName == null) {
                if (other.parameterName != null)
                    return false;
            } else if (!parameterName.equals(other.parameterName))
                return false;
            if (typeName == null) {
                return other.typeName == null;
            } else return typeName.equals(other.typeName);
        }

        @Override
        public String toString() {
            return "[typeCode='" + typeName
                    + "', attributeCode='" + attributeName
                    + "', parameterCode='" + parameterName
                    + "']";
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public void setParameterName(String parameterName) {
            this.parameterName = parameterName;
        }

        public void setValues(Map<String, String> values) {
            this.values = values;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getParameterName() {
            return parameterName;
        }

        public Map<String, String> getValues() {
            return values;
        }

        public boolean isCorrect() {
            return correct;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

    }

    /**
     * Null until validateAttributes has run. The field itself is returned, not a copy.
     */
    public Set<String> getAttributeCodes() {
        return attributeCodes;
    }

    /**
     * Returns false as soon as a second data row has the column 2 flag set, and true when zero or
     * one row has it. For example, flags yes, no, yes return false at the third row. This method
     * does not depend on typesCodes.
     */
    public boolean validateContextModel() {
        XSSFSheet sheet = workbook.getSheetAt(0); // Types
        Iterator<Row> rowIterator = sheet.iterator();

        rowIterator.next(); // skip header

        boolean importHasContextModel = false;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            // The else belongs to the inner if, so the first flagged row only records that a
            // context model has been seen.
            if (booleanConverter.toModel(cellFormatter.formatCellValue(row.getCell(2))))
                if (importHasContextModel)
                    return false;
                else
                    importHasContextModel = true;
        }

        return true;
    }
}

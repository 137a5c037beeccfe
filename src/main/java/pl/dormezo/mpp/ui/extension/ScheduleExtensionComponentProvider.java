/*
 * Collects grid column definitions for the schedule extension area from flat property keys, keyed
 * by column id. addExtensionProperty picks the component by key prefix and accepts only COLUMN.
 * addColumnProperty then derives the column id, creates its details object on first use and lets
 * it resolve the remaining property. Ids matching a Column constant, ignoring case, are stored as
 * that constant's name; other ids are kept as written, with a warning. validate and
 * removeComponent are used afterwards to drop failing columns.
 */
package pl.dormezo.mpp.ui.extension;

import static pl.dormezo.mpp.ui.extension.PropertyUtils.addPropertySeparator;
import static pl.dormezo.mpp.ui.extension.PropertyUtils.removePrefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.grid.column.ExtensionColumnDetails;

public class ScheduleExtensionComponentProvider
        implements ExtensionAreaComponentProvider {
    private static final Logger log =
            LoggerFactory.getLogger(ScheduleExtensionComponentProvider.class);

    /**
     * Keys are the upper-case constant names for known columns, such as "STATUS", and the raw text
     * for unknown ones.
     */
    private Map<String, ExtensionColumnDetails> columnIdToExtensionDetailsMapping =
            new HashMap<>();

    @Override
    public <T extends ExtensionComponentDetails> List<T> getExtensionComponents() {
        // Snapshot copy of the values; the cast to T is unchecked.
        return (List<T>) new ArrayList<>(columnIdToExtensionDetailsMapping.values());
    }

    @Override
    public Set<String> getExtensionKeys() {
        return columnIdToExtensionDetailsMapping.keySet();
    }

    @Override
    public <T extends ExtensionComponentDetails> Optional<T> getExtensionComponent(String componentId) {
        return Optional.ofNullable((T) columnIdToExtensionDetailsMapping.get(componentId));
    }

    @Override
    public boolean addExtensionProperty(String property, String value) {
        log.debug(
                "adding property:{} with value:{} to schedule extension",
                property, value);
        // The first component in enum order whose key prefixes the property wins; no match returns
        // false.
        for (ExtensionComponent component : ExtensionComponent.values()) {
            if (StringUtils.startsWith(
                    property,
                    component.getPropertyKey())) {
                return addExtensionProperty(
                        property,
                        value,
                        component
                                          );
            }
        }
        return false;
    }

    private boolean addExtensionProperty(
            String property,
            String value,
            ExtensionComponent component) {
        // Any component other than COLUMN throws IllegalArgumentException, which
        // ExtensionComponentProvider catches and logs.
        if (ExtensionComponent.COLUMN == component) {
            boolean resolvedProperty = addColumnProperty(removePrefix(
                                                                 property,
                                                                 addPropertySeparator(component.getPropertyKey())),
                                                         value);
            if (!resolvedProperty) {
                log.warn("unknown button property:{} with value:{} in schedule " +
                        "extension",
                         property,
                         value);
            }
            return resolvedProperty;
        } else {
            throw new IllegalArgumentException("only " + ExtensionComponent.COLUMN + " supported in schedule extension");
        }
    }

    private boolean addColumnProperty(
            String property,
            String value) {

        final String columnId = getColumnId(
                property,
                value);
        // The entry is created before resolving, so the column stays registered even if this
        // property is not resolved; validation decides later whether it is kept.
        columnIdToExtensionDetailsMapping.computeIfAbsent(
                columnId,
                btnId -> new ExtensionColumnDetails());
        // The lower-cased id is stripped only when the property wrote it in lower case.
        // "status.label" gives id "STATUS" and passes "label", while "Status.label" gives the same
        // id but passes "Status.label" unchanged.
        return resolveColumnProperty(columnIdToExtensionDetailsMapping.get(columnId),
                                     removePrefix(property,
                                                  addPropertySeparator(columnId.toLowerCase())),
                                     value);
    }

    private String getColumnId(String property, String value) {
        // A property without '.' makes this substring(0, -1) throw
        // StringIndexOutOfBoundsException, which propagates to the catch in
        // ExtensionComponentProvider.
        String columnId =
                property.substring(0, property.indexOf('.'));
        if (isUnknownColumnId(columnId)) {
            log.warn("adding property:{} with value:{} for unknown column:{}",
                     property,
                     value,
                     columnId);
        } else {
            // Normalises the case, so "action" becomes "ACTION". valueOf cannot fail here because
            // isUnknownColumnId has already found a case-insensitive match.
            columnId = Column.valueOf(columnId.toUpperCase())
                    .name();
        }
        return columnId;
    }

    private boolean isUnknownColumnId(String columnId) {
        return
                Stream.of(Column.values())
                        .noneMatch(column -> StringUtils.equalsIgnoreCase(
                                column.name(),
                                columnId));
    }

    private boolean resolveColumnProperty(
            ExtensionColumnDetails columnDetails, String property,
            String value) {
        log.debug(
                "resolving property:{} with value:{} in schedule extension",
                property, value);
        return columnDetails.resolve(property, value);
    }

    @Override
    public Map<String, ValidationResult> validate() {
        Map<String, ValidationResult> componentIdToResultMapping =
                new HashMap<>();
        // Puts one result in the new map for each stored column id.
        columnIdToExtensionDetailsMapping.forEach((key, value) -> {
            ValidationResult result =
                    componentIdToResultMapping
                            .put(key, value.validate());
        });
        return componentIdToResultMapping;
    }

    @Override
    public void removeComponent(String componentId) {
        columnIdToExtensionDetailsMapping.remove(componentId);
    }

    /**
     * Known schedule column ids, matched without regard to case in getColumnId.
     */
    public enum Column {
        STATUS, ACTION
    }
}

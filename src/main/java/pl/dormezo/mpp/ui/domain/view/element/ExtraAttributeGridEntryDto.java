/*
 * Wraps one extra attribute for a grid row: each getter and setter goes straight to the wrapped
 * DTO, so grid edits change that object itself. Equality and hash code use only the uuid, so two
 * entries with the same uuid are equal even when their attributes differ.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

/**
 * Grid row of an extra attribute. The uuid tells rows apart while their codes are being edited.
 */
@Getter
@ToString
@EqualsAndHashCode(of = "uuid")
public class ExtraAttributeGridEntryDto {

    private final DomainElementExtraAttrDto attribute;
    /**
     * Supplied by the caller; nothing here creates or checks it.
     */
    private final String uuid;

    public ExtraAttributeGridEntryDto(DomainElementExtraAttrDto attribute, String uuid) {
        this.attribute = attribute;
        this.uuid = uuid;
    }

    public String getCode() {
        return attribute.getCode();
    }

    public void setCode(String code) {
        attribute.setCode(code);
    }

    public String getName() {
        return attribute.getName();
    }

    public void setName(String name) {
        attribute.setName(name);
    }

    public String getType() {
        return attribute.getType();
    }

    public void setType(String type) {
        attribute.setType(type);
    }

    public String getValue() {
        return attribute.getValue();
    }

    public void setValue(String value) {
        attribute.setValue(value);
    }
}

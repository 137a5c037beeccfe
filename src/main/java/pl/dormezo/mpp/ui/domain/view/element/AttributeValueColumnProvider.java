/*
 * Supplies the cell component for the value column of the attribute tree grid. Group rows and null
 * rows get no component. A row the grid reports as in edit mode gets an editable combo box, and
 * any other row gets a label. The combo's items are the grid's function parameter names plus the
 * row's current value. Each combo's Binder is stored per row so that isValid and save can later
 * check and write back every edited value. Binders build up across apply calls and nothing here
 * removes them.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.Binder;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementAttributeTreeGrid.AttributeDto;

class AttributeValueColumnProvider implements ValueProvider<AttributeDto, Component> {

  private static final long serialVersionUID = 4739568980975573028L;

  /**
   * Upper limit on the characters accepted for a typed new value, checked after trimming: 255
   * characters pass and 256 throw.
   */
  private static final int MAX_VALUE_LENGTH = 255;

  private DomainElementAttributeTreeGrid grid;

  /**
   * One binder per row rendered in edit mode; transient, so it is left out of serialization.
   */
  private transient Map<AttributeDto, Binder<AttributeDto>> attributeIdToBinderMapping;

  /**
   * Holds only the label from the most recent createSimpleValueComponent call.
   */
  private Label valueLabel;


  AttributeValueColumnProvider(DomainElementAttributeTreeGrid grid) {
    this.grid = grid;
    this.attributeIdToBinderMapping = new HashMap<>();
  }

  @Override
  public Component apply(AttributeDto attributeDto) {
    // Returning null leaves the cell empty for group rows.
    if (attributeDto == null || attributeDto.isGroupDto()) {
      return null;
    }
    if (grid.isInEditMode(attributeDto.getId())) {
      return createComboBoxValue(attributeDto);
    } else {
      return createSimpleValueComponent(attributeDto);
    }
  }

  private ComboBox<String> createComboBoxValue(AttributeDto attributeDto) {
    ComboBox<String> combo = new ComboBox<>();
    combo.addStyleName("domain-attr-value-combo");
    // Lets the user clear the selection and leave the value empty.
    combo.setEmptySelectionAllowed(true);
    combo.setSizeFull();
    String attributeValue = attributeDto.getValue();
    // The current value is added so it stays selectable even when it is not one of the parameter
    // names.
    combo.setItems(getAvailableValuesCollection(attributeValue));
    combo.setNewItemProvider(newItem -> newItemProvider(combo, newItem));
    Binder<AttributeDto> binder = createBinder(combo);
    // readBean only loads the combo; the dto changes only when save writes it back.
    binder.readBean(attributeDto);
    attributeIdToBinderMapping.put(attributeDto, binder);
    return combo;
  }

  /**
   * Trims the typed text, turning blank text into null, and throws with a localized message when
   * the text is too long. Otherwise it rebuilds the items as the parameter names plus the new
   * value and selects it. For example, "  x " becomes "x", and blank input yields Optional.empty.
   */
  private Optional<String> newItemProvider(ComboBox<String> combo, String newItem) {
    newItem = StringUtils.trimToNull(newItem);
    if (StringUtils.length(newItem) > MAX_VALUE_LENGTH) {
      throw new IllegalArgumentException(Messages.message("dotv.valueTooLong"));
    }
    combo.setItems(getAvailableValuesCollection(newItem));
    combo.setValue(newItem);
    return Optional.ofNullable(newItem);
  }

  private Binder<AttributeDto> createBinder(ComboBox<String> combo) {
    Binder<AttributeDto> binder = new Binder<>();
    binder.forField(combo)
        .bind(AttributeDto::getValue, AttributeDto::setValue);
    return binder;
  }

  private Collection<String> getAvailableValuesCollection(String attributeValue) {
    // The collection returned here is changed by the add below, so it must be modifiable.
    Collection<String> availableValuesCollection = grid.getFuncParamNames();
    if (attributeValue != null) {
      availableValuesCollection.add(attributeValue);
    }
    return availableValuesCollection;
  }

  private Component createSimpleValueComponent(AttributeDto attributeDto) {
    String value = attributeDto.getValue();
    // A row with no value gets no component.
    if (value == null) {
      return null;
    }
    HorizontalLayout cell = new HorizontalLayout();
    valueLabel = createValueLabel(value);
    cell.addComponent(valueLabel);
    cell.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
    // Values starting with "$" are treated as references, and a click anywhere in the cell
    // navigates to the referenced attribute.
    if (value.startsWith("$")) {
      cell.addLayoutClickListener(event ->
          grid.navigateToAttributeRef(attributeDto));
    }
    return cell;
  }

  private Label createValueLabel(String value) {
    Label label = new Label(value);
    label.addStyleName("domain-attr-value-label");
    return label;
  }

  boolean isValid() {
    // With no binders stored this is true, because allMatch on an empty stream is true.
    return attributeIdToBinderMapping.values().stream().allMatch(Binder::isValid);
  }

  void save() {
    // writeBeanIfValid skips invalid binders without throwing, so a caller that needs
    // all-or-nothing should check isValid first.
    attributeIdToBinderMapping.forEach((attributeDto, binder) -> binder.writeBeanIfValid(attributeDto));
  }

  public Label getValueLabel() {
    return valueLabel;
  }
}

/*
 * Builds an include/exclude filter: a combo box, a plus button, a minus button and two rows of
 * removable chips, one row for included names and one for excluded ones. Clicking plus or minus
 * moves the combo's value into the matching set and adds a chip. Each chip's delete button removes
 * both the chip and the name. A row's caption label is visible only while its set is non-empty.
 * updateFilter rebuilds both rows from the given sets, and the getters return the live sets.
 */
package pl.dormezo.mpp.util.ui.filter;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.HashSet;
import java.util.Set;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.Messages;

public class ParameterFilterComponent extends HorizontalLayout {

	private static final long serialVersionUID = 4798065686973381007L;

	private ComboBox elementsCombo;
	private Label includingLabel;
	private Label excludingLabel;

	/**
	 * Chips are added to these layouts, and the caption labels sit beside them in the rows built
	 * by createAndAddLayouts.
	 */
	private CssLayout includingElementsLayout = new CssLayout();
	private CssLayout excludingElementsLayout = new CssLayout();

	/**
	 * Each set mirrors the chips in its layout; the add and remove methods always change the set
	 * and the layout together.
	 */
	private Set<String> includingElements;
	private Set<String> excludingElements;

	public ParameterFilterComponent() {
		// init runs before the sets exist. That works because init only builds components, and the
		// sets are first read on a click or in updateFilter.
		init();
		includingElements = new HashSet<>();
		excludingElements = new HashSet<>();
	}

	private void init() {
		setStyleName("parameterFilter");
		createAndAddLabels();
		createAndAddComboBox();
		createAndAddButtons();
		// The labels must be created before createAndAddLayouts places them in the rows.
		createAndAddLayouts();
	}

	private void createAndAddLabels() {
		includingLabel = createLabel(Messages.message("parametrization.parameters.filters.contains"));
		excludingLabel = createLabel(Messages.message("parametrization.parameters.filters.containsNot"));
	}

	private Label createLabel(String caption) {
		Label label = new Label(caption);
		label.setVisible(false);
		// Both caption labels get the same 90 px width, so the two chip rows start at the same
		// place.
		label.setWidth(90, Unit.PIXELS);
		return label;
	}

	private void createAndAddComboBox() {
		elementsCombo = new ComboBox();
		elementsCombo.setWidth(200, Unit.PIXELS);
		addComponent(elementsCombo);
	}

	private void createAndAddButtons() {
		addComponent(createButton(Icon.PLUS));
		addComponent(createButton(Icon.MINUS));
	}

	private Button createButton(Icon icon) {
		Button button = Buttons.basicButton(ButtonStylesProvider.getIconStyle(icon));
		button.setCaption("");
		// Both buttons share this handler: plus adds an including element, minus an excluding one.
		button.addClickListener(event -> plusMinusEvent(Icon.PLUS.equals(icon)));
		return button;
	}

	/**
	 * Nothing happens while the combo is empty. If the name is already in the chosen set, the
	 * combo keeps its value; otherwise a chip is added and the combo is cleared. The two sets are
	 * checked separately, so one name can be both included and excluded.
	 */
	private void plusMinusEvent(boolean including) {
		if (elementsCombo.getValue() != null) {
			String elementName = elementsCombo.getValue().toString();
			if (!(including ? addIncludingElement(elementName) : addExcludingElement(elementName)))
				return;
			elementsCombo.setValue(null);
		}
	}
	
	
	private void createAndAddLayouts() {
		HorizontalLayout incLayout = createHorizontalLayout(includingLabel, includingElementsLayout);
		HorizontalLayout excLayout = createHorizontalLayout(excludingLabel, excludingElementsLayout);
		VerticalLayout rightLayout = new VerticalLayout();
		rightLayout.addComponents(incLayout, excLayout);
		addComponent(rightLayout);
	}

	private HorizontalLayout createHorizontalLayout(Label label, CssLayout elementsLayout) {
		HorizontalLayout horizontalLayout = new HorizontalLayout();
		horizontalLayout.setSpacing(true);
		horizontalLayout.addComponents(label, elementsLayout);
		return horizontalLayout;
	}


	public void updateFilter(Set<String> includingElements, Set<String> excludingElements) {
		// Hides both labels and empties both sets and layouts first; the add methods show a label
		// again when they add a chip. Duplicate names in the arguments collapse to one chip. The
		// arguments must not be the sets returned by the getters, because those are cleared before
		// the loops read them.
		includingLabel.setVisible(false);
		excludingLabel.setVisible(false);
		this.includingElements.clear();
		includingElementsLayout.removeAllComponents();
		this.excludingElements.clear();
		excludingElementsLayout.removeAllComponents();
		for (String elementName : includingElements)
			addIncludingElement(elementName);
		for (String elementName :excludingElements)
			addExcludingElement(elementName);
		elementsCombo.setValue(null);

	}

	private boolean addIncludingElement(String elementName) {
		// The set's add doubles as the duplicate check. Returning before any component is built
		// keeps the chips in step with the set.
		if(!includingElements.add(elementName))
			return false;

		HorizontalLayout elementLayout = Layouts.horizontalLayoutWithoutSpacing();
		elementLayout.setStyleName("includingLevel");
		Label elementlLabel = new Label(elementName);
		elementlLabel.setStyleName("includingLevelName");
		// The button captures this chip and its name, so a click removes exactly this entry.
		Button removeButton = createRemoveIncludingElementlButton(elementLayout, elementName);

		elementLayout.addComponents(elementlLabel, removeButton);
		elementLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);

		includingElementsLayout.addComponent(elementLayout);
		includingLabel.setVisible(true);
		return true;
	}

	private boolean addExcludingElement(String elementName) {
		if(!excludingElements.add(elementName))
			return false;

		HorizontalLayout elementLayout = Layouts.horizontalLayoutWithoutSpacing();
		elementLayout.setStyleName("excludingLevel");
		Label elementLabel = new Label(elementName);
		elementLabel.setStyleName("excludingLevelName");
		Button removeButton = createRemoveExcludingElementlButton(elementLayout, elementName);
		
		elementLayout.addComponents(elementLabel, removeButton);
		elementLayout.setComponentAlignment(elementLabel, Alignment.MIDDLE_LEFT);

		excludingElementsLayout.addComponent(elementLayout);
		excludingLabel.setVisible(true);
		return true;
	}

	private Button createRemoveIncludingElementlButton(Component removingElement, String elemName) {
		Button button = Buttons.linkButton(ButtonStylesProvider.getIconStyle(Icon.DELETE));
		button.addClickListener(event -> removeIncludingElementEvent(removingElement, elemName));
		return button;
	}

	private Button createRemoveExcludingElementlButton(Component removingElement, String elemName) {
		Button button = Buttons.linkButton(Icon.DELETE);
		button.addClickListener(event -> removeExcludingElementEvent(removingElement, elemName));
		return button;
	}

	private void removeIncludingElementEvent(Component removingElement, String elemName) {
		includingElementsLayout.removeComponent(removingElement);
		includingElements.remove(elemName);
		// Once the last chip is removed, the caption is hidden again, matching the empty state
		// updateFilter starts from.
		if(includingElements.isEmpty())
			includingLabel.setVisible(false);
	}

	private void removeExcludingElementEvent(Component removingElement, String elemName) {
		excludingElementsLayout.removeComponent(removingElement);
		excludingElements.remove(elemName);
		if(excludingElements.isEmpty())
			excludingLabel.setVisible(false);
	}

	public Set<String> getIncludingElements() {
		return includingElements;
	}

	public Set<String> getExcludingElements() {
		return excludingElements;
	}
}

/*
 * Filter chip with a fixed label and a delete button, visible only while the set of codes it holds
 * is non-empty. updateFilter replaces the codes and shows or hides the chip. The delete button
 * calls updateFilter with an empty set, which clears the codes and hides the chip.
 */
package pl.dormezo.mpp.util.ui.filter;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.HashSet;
import java.util.Set;

import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;

public class MultiCodeFilterComponent extends HorizontalLayout {

	private static final long serialVersionUID = -7233909351654682833L;

	/**
	 * The same set instance is kept for the component's whole life and changed in place, so a
	 * reference taken from getIncludingElements follows later updates.
	 */
	private Set<String> includingElements = new HashSet<>();
	private HorizontalLayout filterLayout;
	private String label;
	
	public MultiCodeFilterComponent(String label) {
		this.label = label;
		init();
	}

	/**
	 * The codes are copied in, and the chip is shown when they are non-empty.
	 */
	public MultiCodeFilterComponent(Set<String> codes, String filterLabel) {
		this(filterLabel);
		updateFilter(codes);
	}

	private void init() {
		setStyleName("parameterFilter");
		filterLayout = Layouts.horizontalLayoutWithoutSpacing();
		filterLayout.setStyleName("includingLevel");
		Label elementLabel = new Label(label);
		elementLabel.setStyleName("includingLevelName");
		Button removeButton = CommonButtons.createDeleteButton(event -> updateFilter(new HashSet<>()));
		removeButton.setCaption("");
		filterLayout.addComponents(elementLabel, removeButton);
		filterLayout.setComponentAlignment(elementLabel, Alignment.MIDDLE_LEFT);
		filterLayout.setVisible(false);
		addComponent(filterLayout);
	}

	/**
	 * Copies the codes first, so the set returned by getIncludingElements can be passed back in.
	 */
	public void updateFilter(Set<String> includingElements) {
		// A null argument throws a NullPointerException here, before any state changes.
		Set<String> copy = new HashSet<>(includingElements);
		this.includingElements.clear();
		this.includingElements.addAll(copy);
		filterLayout.setVisible(!includingElements.isEmpty());
	}

	public Set<String> getIncludingElements() {
		return includingElements;
	}
}

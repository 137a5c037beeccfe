/*
 * Keeps the element being edited, the previous element supplied with it, and a Binder bound to the
 * edited element.
 */
package pl.dormezo.mpp.ui.domain;

import com.vaadin.data.Binder;

import java.util.function.BiPredicate;

/**
 * Holds current edited element during edition.
 *
 * @param <T> type of edited element
 */
public class EditableElementHolder<T> {

	private T currentlyEditedElement;
	private T previousElement;
	private Binder<T> editedElementBinder;

	public EditableElementHolder(T currentlyEditedElement, T previousElement) {
		this.currentlyEditedElement = currentlyEditedElement;
		this.previousElement = previousElement;
		this.editedElementBinder = new Binder<>();

		// Setting the bean means fields bound to this binder write valid changes straight into the
		// edited instance.
		editedElementBinder.setBean(currentlyEditedElement);
	}

	public boolean isCurrentlyEdited(T element, BiPredicate<T, T> predicate) {
		// With nothing under edit this returns false without calling the predicate; otherwise the
		// edited element is passed as the first argument.
		return currentlyEditedElement != null && predicate.test(currentlyEditedElement, element);
	}

	public T getCurrentlyEditedElement() {
		return currentlyEditedElement;
	}

	public T getPreviousElement() {
		return previousElement;
	}

	public Binder<T> getEditedElementBinder() {
		return editedElementBinder;
	}
}

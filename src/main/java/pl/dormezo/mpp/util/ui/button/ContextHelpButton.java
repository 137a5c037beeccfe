package pl.dormezo.mpp.util.ui.button;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import org.vaadin.jonatan.contexthelp.ContextHelp;
import org.vaadin.jonatan.contexthelp.widgetset.client.ui.Placement;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.UIViewImpl;

/**
 * Create instance of button {@link ContextHelpButton} in order to describe details of field/component.
 * First argument in constructor, is component which should be described.
 * For instance if I want to describe {@link TextField} I pass this argument as first,
 * Each instance of {@link ContextHelpButton} should be placed on same layout where component to describe is located
 */
public class ContextHelpButton extends Button {

	/**
	 * Creates context help button
	 *
	 * @param componentForContextHelp for this component context help shall be accessible
	 * @param helpMessage the context help. Supportsraw html formatting
	 */
	public ContextHelpButton(Component componentForContextHelp, String helpMessage) {
		// The icon markup from getIconStyle is the caption, so it must be rendered as HTML rather
		// than as text.
		super(ButtonStylesProvider.getIconStyle(Icon.QUESTION));
		setCaptionAsHtml(true);
		addStyleNames("link", "context-help");
		final ContextHelp contextHelp = UIViewImpl.getContextHelp();
		// A click shows the help of the described component, not of this button.
		addClickListener(click -> contextHelp.showHelpFor(componentForContextHelp));
		contextHelp.addHelpForComponent(componentForContextHelp, helpMessage, Placement.RIGHT);
	}

	private static final long serialVersionUID = -4394142652757713310L;

}

package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.ui.CustomComponent;

/**
 * Base of the configuration components stacked under an element checkbox.
 */
abstract class AbstractConfigCustomComponent extends CustomComponent implements ConfigurableComponent {
}

/*
 * Immutable holder made through the Lombok builder; any field left unset in the builder stays
 * null, or false for the two flags.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.ui.Component;

import lombok.Builder;
import lombok.Getter;

import pl.dormezo.mpp.ui.bus.EventBus;

/**
 * Settings of an AccordionSection built from options.
 */
@Getter
@Builder
public class AccordionSectionOptions {

    private final Component body;
    private final String title;
    private final String subTitle;
    private final boolean showBody;
    private final boolean copyToClipboard;
    private final EventBus eventBus;
    private final String id;
}

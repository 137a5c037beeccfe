package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.Component;

import pl.dormezo.mpp.util.ui.AccordionSection;

/**
 * Factory of accordion sections.
 */
public final class Sections {

    private Sections() {
    }

    /**
     * A section with the given body and caption, open at start.
     */
    public static AccordionSection newSectionWithBody(Component body, String caption) {
        AccordionSection section = new AccordionSection(body, caption, true);
        section.setWidth(100, Component.Unit.PERCENTAGE);
        return section;
    }
}

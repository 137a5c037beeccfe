package pl.dormezo.hyperon.ui.event;

import com.vaadin.ui.AbstractLayout;

import lombok.Getter;

/**
 * Carries the rebuilt sort section that replaces the old one in the parameter definition.
 */
@Getter
public final class RefreshParameterDetailsDefinitionEvent {

    private final AbstractLayout content;

    public RefreshParameterDetailsDefinitionEvent(AbstractLayout content) {
        this.content = content;
    }
}

package pl.dormezo.mpp.ui.simulation;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import pl.dormezo.mpp.mp.context.form.FormProperty;

/**
 * A context property with the value entered for it. The id tells rows apart on screen.
 */
@Getter
@Setter
@NoArgsConstructor
public class ParameterFormProperty {

    private final UUID id = UUID.randomUUID();
    private FormProperty property;
    private String value;

    public ParameterFormProperty(FormProperty property) {
        this.property = property;
    }
}

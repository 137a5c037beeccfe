package pl.dormezo.mpp.mp.context;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** A property set in a test or simulation context: its path, type and value. */
@Getter
@ToString
@AllArgsConstructor
public class ContextProperty {

    private final String name;
    private final String type;
    private final Object value;
}

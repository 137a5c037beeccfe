package pl.dormezo.mpp.ui.simulation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter or function shown in a simulation, with its type ("parameter" or "function").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElementNameTypeDto {

    private String name;
    private String type;

    /**
     * The name preceded by the type's initial, e.g. "[P] tariff".
     */
    public String getNameWithTypePrefix() {
        return type == null || type.isEmpty() ? name : "[" + Character.toUpperCase(type.charAt(0)) + "] " + name;
    }
}

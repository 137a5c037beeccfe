/*
 * Pairs a parameter identifier with its data rows, each row being a string array. The one-argument
 * constructor leaves rows null until setRows is called.
 */
package pl.dormezo.mpp.integration.model.objects;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Setter
@Getter
public class HyperonParameterData {

    private HyperonElementIdentifier parameterIdentifier;

    private List<String[]> rows;

    public HyperonParameterData(HyperonElementIdentifier parameterIdentifier) {
        this.parameterIdentifier = parameterIdentifier;
    }
}

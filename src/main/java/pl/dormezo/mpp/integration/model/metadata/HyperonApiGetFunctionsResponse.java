/*
 * Lists the function entries of a metadata reply, starting from an empty list when built with no
 * arguments. print() renders the list through Printer with the local formatter, so each function
 * appears by its code. toString() reports only how many entries there are.
 */
package pl.dormezo.mpp.integration.model.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import io.oblevik.runtime.engine.util.Formatter;
import io.oblevik.runtime.engine.util.Printer;

import pl.dormezo.mpp.integration.common.HyperonApiResponse;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HyperonApiGetFunctionsResponse extends HyperonApiResponse {

    @NotNull
    private List<HyperonApiFunctionDto> functions = new ArrayList<>();

    public String print() {
        return Printer.print(getFunctions(), "functions", 0, new Fmt());
    }

    @Override
    public String toString() {
        // Gives only the count, so three entries yield "HyperonApiGetFunctionsResponse[found=3]".
        return "HyperonApiGetFunctionsResponse" + "[found=" + functions.size() + "]";
    }

    /**
     * Turns a HyperonApiFunctionDto into its code. Any other object goes through String.valueOf,
     * so a null item prints as "null".
     */
    private static class Fmt implements Formatter {

        public String format(Object obj) {
            if (obj instanceof HyperonApiFunctionDto) {
                HyperonApiFunctionDto f = (HyperonApiFunctionDto) obj;

                return f.getCode();
            } else {
                return String.valueOf(obj);
            }
        }
    }
}

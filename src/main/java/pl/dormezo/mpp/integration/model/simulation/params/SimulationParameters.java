package pl.dormezo.mpp.integration.model.simulation.params;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Podstawowe parametry dla symulacji
 */
@Getter
@Setter
@ToString
public class SimulationParameters {

    private String productCode;

    private Date valuationDate;

    private int insuranceTermInYears;

    /**
     * Boxed, but it starts at zero, so it is null only if set to null.
     */
    private Integer insuredCount = 0;

    private SimulationVariant simulationVariant = SimulationVariant.OPTIMISTIC;

    // Strategia alokacji-rebalancingu/zysk.
    private String algorithmParameter;

    // Zestaw instrumentow.
    private String fundsParameter;

    // Personalizowalne wskazniki uzywane w wyliczeni symulacji.
    private Map<String, String> contextElements = new HashMap<>();

    // Funkcja implementujaca wskazany w polu algorithmParameter algorytm alokacyjny.
    private String algorithmFunction;
    // Funkcja stosowana przed uruchomieniem symulacji.
    private String preProcessFunction;

    // Zestaw kont dla ubezpieczonego.
    private List<SuspenseAccount> accounts = new ArrayList<>();

    /**
     * Adding a path that already exists replaces its value.
     */
    public void addContextElement(String path, String value) {
        contextElements.put(path, value);
    }

    // Zwracamy kopie by zewnetrznie nie modyfikowac zbioru.
    public Map<String, String> getContextElements() {
        // Changes to the returned copy do not reach this object, so entries must be added through
        // addContextElement.
        return new HashMap<>(contextElements);
    }
}

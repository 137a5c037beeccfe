/*
 * Keeps, per Vaadin UI, the codes of the parameters and functions selected in the parametrization
 * view, in insertion order without duplicates. Ids are not stored. getParameterIds and
 * getFunctionIds look up each code through the PerspectiveProvider for the current profile inside
 * a bound work session, so the result follows the profile at call time.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.ui.GuiStorage;

/**
 * Trzyma stan zaznaczonych parametrów i funkcji w zakładce parametryzacji.
 */
@UIScope
@SpringComponent
public class WorkingSet {
    /**
     * A second add of the same code is ignored and first-insertion order is kept, and both the id
     * lists and the code copies follow that order.
     */
    private Set<String> parameterCodes = new LinkedHashSet<>();
    private Set<String> functionCodes = new LinkedHashSet<>();

    private final PerspectiveProvider perspectiveProvider;
    private final WorkSessionBinder sessionBinder;
    private final GuiStorage guiStorage;

    public void addParameter(String code) {
        parameterCodes.add(code);
    }
    public void addFunction(String code) {
        functionCodes.add(code);
    }

    public void removeParameter(String code){
        parameterCodes.remove(code);
    }

    public void removeFunction(String code){
        functionCodes.remove(code);
    }

    public int parameterSize(){
        return parameterCodes.size();
    }

    public int functionSize(){
        return functionCodes.size();
    }

    public List<Integer> getParameterIds() {
        // Each id is appended in set order inside the session callback, so codes [P1, P2] give [id
        // of P1, id of P2].
        List<Integer> parameterIds = new ArrayList<>(parameterCodes.size());
        sessionBinder.executeWithBoundSession(false, () -> {
            for(String parameterCode : parameterCodes){
                parameterIds.add(perspectiveProvider.getParameter(parameterCode, guiStorage.getCurrentProfileCode()).getId());
            }
        });
        return parameterIds;
    }

    public List<Integer> getFunctionIds() {
        List<Integer> functionIds = new ArrayList<>(functionCodes.size());
        sessionBinder.executeWithBoundSession(false, () -> {
            for(String functionCode : functionCodes){
                functionIds.add(perspectiveProvider.getFunction(functionCode, guiStorage.getCurrentProfileCode()).getId());
            }
        });
        return functionIds;
    }

    public void clearFunctions() {
        functionCodes.clear();
    }

    public void clearParameters() {
        parameterCodes.clear();
    }

    public Set<String> getFunctionCodes() {
        // Returns a copy, so callers may change it without affecting the selection.
        return new LinkedHashSet<>(functionCodes);
    }

    public Set<String> getParameterCodes() {
        return new LinkedHashSet<>(parameterCodes);
    }

    public WorkingSet(PerspectiveProvider perspectiveProvider, WorkSessionBinder sessionBinder, GuiStorage guiStorage) {
        this.perspectiveProvider = perspectiveProvider;
        this.sessionBinder = sessionBinder;
        this.guiStorage = guiStorage;
    }

}

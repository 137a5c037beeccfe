/*
 * Wraps two ActionContainers, one for parameters and one for functions, and forwards every
 * marking, removal and lookup to the container of the matching element type; the session itself
 * holds only its id.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Parameters and functions a work session changes (to update) or removes (to delete), looked up
 * by code and region version number.
 */
public class Session {

    private final int id;
    /**
     * Created once per session and never replaced, so callers of getParams and getFunctions see
     * the same container the marking methods change.
     */
    private final ActionContainer<ParameterDto> params = new ActionContainer<>();
    private final ActionContainer<FunctionDto> functions = new ActionContainer<>();

    public Session(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public ActionContainer<ParameterDto> getParams() {
        return params;
    }

    public ActionContainer<FunctionDto> getFunctions() {
        return functions;
    }

    /**
     * The overloads are picked by argument type, so a ParameterDto goes to params and a
     * FunctionDto to functions.
     */
    public void setToUpdate(ParameterDto param) {
        params.setToUpdate(param);
    }

    public void setToDelete(ParameterDto param) {
        params.setToDelete(param);
    }

    public void setToUpdate(FunctionDto function) {
        functions.setToUpdate(function);
    }

    public void setToDelete(FunctionDto function) {
        functions.setToDelete(function);
    }

    /**
     * Removal goes by element id, while the isMarked checks below look up by code and version
     * string.
     */
    public void removeParameter(int pid) {
        params.remove(pid);
    }

    public void removeFunction(int fid) {
        functions.remove(fid);
    }

    public List<ParameterDto> getParamsToUpdate() {
        return params.getToUpdate();
    }

    public List<ParameterDto> getParamsToDelete() {
        return params.getToDelete();
    }

    public List<FunctionDto> getFunctionsToUpdate() {
        return functions.getToUpdate();
    }

    public List<FunctionDto> getFunctionsToDelete() {
        return functions.getToDelete();
    }

    public boolean isParamMarkedToUpdate(String code, String ver) {
        return params.isToUpdate(code, ver);
    }

    public boolean isParamMarkedToDelete(String code, String ver) {
        return params.isToDelete(code, ver);
    }

    public boolean isFunctionMarkedToUpdate(String code, String ver) {
        return functions.isToUpdate(code, ver);
    }

    public boolean isFunctionMarkedToDelete(String code, String ver) {
        return functions.isToDelete(code, ver);
    }

    @Override
    public String toString() {
        // Prints both containers through their own toString, e.g. "Session#4[params=...,
        // functions=...]".
        return "Session#" + id + "[params=" + params + ", functions=" + functions + "]";
    }
}

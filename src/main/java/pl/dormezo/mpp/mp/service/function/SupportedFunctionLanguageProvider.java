/*
 * Spring service that lists which function types may be used. It returns every FunctionType value
 * except FLOW, and includes PYTHON only when the property flag is true.
 */
package pl.dormezo.mpp.mp.service.function;

import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SupportedFunctionLanguageProvider {

    private final boolean pythonSupported;

    /**
     * Python is off unless oblevik.support.python is set to true.
     */
    public SupportedFunctionLanguageProvider(@Value("${oblevik.support.python:false}") boolean pythonSupported) {
        this.pythonSupported = pythonSupported;
    }

    public List<FunctionType> getSupportedLanguages() {
        // The result follows enum declaration order and is a new unmodifiable list on each call.
        return Stream.of(FunctionType.values())
                .filter(this::isTypeSupported)
                .collect(Collectors.toUnmodifiableList());
    }

    private boolean isTypeSupported(FunctionType t) {
        // FLOW is excluded whatever the flag says.
        return (t != FunctionType.PYTHON || pythonSupported) && t != FunctionType.FLOW;
    }
}

/*
 * Gives one public entry point for navigating to parameters, functions, domain elements, and
 * sandbox context types and attributes. Each method passes its arguments unchanged to one of three
 * UI-scoped navigators. This lets callers outside the package reach the package-private
 * DomainNavigator and the package-private methods of ContextNavigator. The three navigators are
 * injected through the constructor.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Facade for element navigators.
 *
 * @see DomainNavigator
 * @see ParFunNavigator
 * @see ContextNavigator
 */
@SpringComponent
@UIScope
public class ElementNavigatorFacade {

    private final ParFunNavigator parFunNavigator;
    private final DomainNavigator domainNavigator;
    private final ContextNavigator contextNavigator;

    @Autowired
    public ElementNavigatorFacade(ParFunNavigator parFunNavigator, DomainNavigator domainNavigator, ContextNavigator contextNavigator) {
        this.parFunNavigator = parFunNavigator;
        this.domainNavigator = domainNavigator;
        this.contextNavigator = contextNavigator;
    }

    /**
     * The Integer is unboxed when it is passed to ParFunNavigator.navigateToParameter(int), which
     * reads the parameter cache. A null id throws NullPointerException before any lookup is made.
     */
    public void navigateToParameter(Integer parameterId) {
        parFunNavigator.navigateToParameter(parameterId);
    }

    /**
     * Unlike the id overload, a code is resolved through the perspective provider inside a bound
     * work session.
     */
    public void navigateToParameter(String parameterCode) {
        parFunNavigator.navigateToParameter(parameterCode);
    }

    public void navigateToFunction(String functionCode) {
        parFunNavigator.navigateToFunction(functionCode);
    }

    /**
     * @param elementPath path must be a valid string delimited by '/' from domainRootNode to desired element e.g.: /Entity/Product/
     */
    public void navigateToDomainElement(String elementPath) {
        domainNavigator.navigateToDomainElement(elementPath);
    }

    /**
     * A type or attribute is found by name within the current profile, not by id.
     */
    public void navigateToSandboxType(String typeName) {
        contextNavigator.navigateToSandboxType(typeName);
    }

    public void navigateToSandboxAttribute(String typeName, String attributeName) {
        contextNavigator.navigateToSandboxAttribute(typeName, attributeName);
    }
}

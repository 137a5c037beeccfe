/*
 * Turns an API parameter identifier into a core ParameterDto by converting it to an element
 * identifier and passing that to the resolver. Reads go to the resolver directly and throw when
 * nothing is found. Modifications first obtain a parameter id valid in the session, then load that
 * parameter from the manager's cache. Invalidation of the in-memory index is offered as a separate
 * call.
 */
package pl.dormezo.mpp.integration.service.parameter.entry;

import org.springframework.stereotype.Component;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.integration.model.objects.HyperonElementIdentifier;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.integration.service.parameter.ParameterResolver;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.ParameterManager;

/**
 * Finds the parameter an API request addresses, for reading or for modification in a work session.
 */
@Component
class ParameterHelper {

    private final ParameterResolver parameterResolver;
    private final ParameterManager parameterManager;
    private final MessageUtil messages;

    ParameterHelper(ParameterResolver parameterResolver, ParameterManager parameterManager, MessageUtil messages) {
        this.parameterResolver = parameterResolver;
        this.parameterManager = parameterManager;
        this.messages = messages;
    }

    ParameterDto getParameterForModification(WorkSession session, ParameterIdentifier identifier) {
        // Copies head rows by default; the three-argument form takes false to skip the copy.
        return getParameterForModification(session, identifier, true);
    }

    /**
     * The parameter copy activated in the session; copyRows copies the head rows into a new copy.
     */
    ParameterDto getParameterForModification(WorkSession session, ParameterIdentifier identifier, boolean copyRows) {
        int pid = parameterResolver.obtainPidForModification(session, toElementIdentifier(identifier), copyRows);
        // The resolver returns only an id, so the full parameter is then read from the manager's
        // cache by that id.
        return parameterManager.getParameterFromCache(pid);
    }

    /**
     * The parameter as seen in the session, or the head one without a session.
     */
    ParameterDto getParameter(WorkSession session, ParameterIdentifier identifier) {
        ParameterDto parameter = parameterResolver.getParameter(session, toElementIdentifier(identifier));
        if (parameter == null) {
            // A missing parameter becomes a runtime exception whose message contains the
            // identifier, so this method never returns null.
            throw new OblevikRuntimeException(messages.getDefaultMessage("parameter.api.not.found", identifier));
        }
        return parameter;
    }

    void invalidateParameterCache(ParameterDto parameter) {
        parameterManager.invalidateInMemoryIndex(parameter);
    }

    private HyperonElementIdentifier toElementIdentifier(ParameterIdentifier identifier) {
        return HyperonElementIdentifier.createParameterIdentifier(identifier.getCode(), identifier.getVersion());
    }
}

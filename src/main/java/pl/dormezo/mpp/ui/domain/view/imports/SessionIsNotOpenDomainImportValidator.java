/*
 * Domain import check, registered as the Spring bean guiSessionIsNotOpenDomainImportValidator,
 * that asks the work session service for the current session id and adds a critical error to the
 * import's validation context when a session is open.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.validator.DomainImportValidationContext;
import pl.dormezo.mpp.imports.domain.validator.DomainImportValidator;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.Messages;

@Component("guiSessionIsNotOpenDomainImportValidator")
class SessionIsNotOpenDomainImportValidator implements DomainImportValidator {
    private static final Logger log = LoggerFactory.getLogger(SessionIsNotOpenDomainImportValidator.class);

    private final WorkSessionService workSessionService;

    /**
     * Reports only through the context: it neither throws nor returns a result.
     */
    public void validate(DomainImportValidationContext ctx) {
        // -1 means no open work session. Any other id makes the import fail with a critical error.
        boolean isAnySessionOpen = workSessionService.getWorkSessionId() != -1;
        if(isAnySessionOpen) {
            // Added whatever the delete-unused option is set to.
            ctx.addCriticalError(new ValidationMessage("", Messages.message("domain.import.openSession.removeUnused.message")));
        }
    }

    /**
     * Sole constructor, so Spring injects the service through it.
     */
    public SessionIsNotOpenDomainImportValidator(WorkSessionService workSessionService) {
        this.workSessionService = workSessionService;
    }
}

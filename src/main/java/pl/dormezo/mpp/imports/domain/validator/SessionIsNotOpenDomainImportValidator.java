/*
 * Adds one validation message to the shared import context when the work session service returns a
 * session id other than -1, and adds nothing otherwise.
 */
package pl.dormezo.mpp.imports.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
@RequiredArgsConstructor
public class SessionIsNotOpenDomainImportValidator implements DomainImportValidator {

    private static final Logger log = LoggerFactory.getLogger(SessionIsNotOpenDomainImportValidator.class);

    private final WorkSessionService workSessionService;

    @Override
    public void validate(DomainImportValidationContext ctx) {
        // Any id except -1 counts as an open session, so 0 or 7 both add the message.
        boolean isAnySessionOpen = workSessionService.getWorkSessionId() != -1;

        if (isAnySessionOpen) {
            // Whether hasCriticalErrors counts this message depends on its
            // ValidationMessage.isError result.
            ctx.addValidationMessage(
                new ValidationMessage(
                    "",
                    Messages.message("domain.import.openSession.removeUnused.message")
                )
            );
        }
    }
}

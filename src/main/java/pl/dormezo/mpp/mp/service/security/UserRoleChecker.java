/*
 * Static helpers that answer rights questions for the user in the current Spring Security context.
 * Every check goes through currentUser, which returns the principal as MppUserDetails. When there
 * is no authentication or it is anonymous, currentUser is empty and the checks answer false. The
 * combined checks require both a parameter write right and the studio modification right.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.domain.SystemRights;

/**
 * Prosta klasa do sprawdzania czy użytkownikowi przypisane są uprawnienia funkcjonalnej (uprawnienia chwytane w validatorach).
 *
 */
public class UserRoleChecker {

    /**
     * Throwing here keeps even reflective instantiation from yielding an instance of this holder
     * of static methods.
     */
    private UserRoleChecker() {
        throw new UnsupportedOperationException();
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public static boolean hasRight(SystemRights right) {
        return hasRight(right.name());
    }

    public static boolean hasRight(String right) {
        return currentUser()
                .map(details -> details.hasRight(right))
                .orElse(false);
    }

    public static boolean hasAnyRights(List<SystemRights> rightsList) {
        // A null list yields false instead of an exception. An empty list also yields false,
        // because anyMatch finds nothing.
        if (Objects.isNull(rightsList)) {
            return false;
        }
        return currentUser()
                .map(details -> hasAnyRights(rightsList, details))
                .orElse(false);
    }

    private static boolean hasAnyRights(List<SystemRights> rightsList, MppUserDetails details) {
        return rightsList.stream()
                .anyMatch(r -> details.hasRight(r.name()));
    }

    public static boolean hasTagWriteRight(String tagName) {
        // Appends the upper-cased tag to the PAR_W_CAT_ constant's string form, so tag "motor"
        // checks that form followed by "MOTOR". A null tagName throws.
        return hasRight(SystemRights.PAR_W_CAT_ + tagName.toUpperCase());
    }

    public static boolean hasAnyParamReadRight() {
        return checkRightOnCurrentUser(MppUserDetails::canReadAnyParam);
    }

    public static boolean hasAnyParamWriteRight(){
        return checkRightOnCurrentUser(MppUserDetails::hasAnyParamWriteRight);
    }

    public static boolean hasHyperonStudioModificationRight(){
        return checkRightOnCurrentUser(MppUserDetails::hasHyperonStudioModificationRight);
    }

    private static boolean checkRightOnCurrentUser(Predicate<MppUserDetails> supplier) {
        return currentUser()
                .map(supplier::test)
                .orElse(false);
    }

    public static Optional<MppUserDetails> currentUser() {
        Authentication auth = getAuthentication();
        if (auth == null || auth instanceof AnonymousAuthenticationToken) {
            return Optional.empty();
        }
        Object principal = auth.getPrincipal();
        // Any other principal type under a non-anonymous authentication throws
        // IllegalStateException naming the authentication class, instead of returning empty.
        if (principal instanceof MppUserDetails) return Optional.of((MppUserDetails) principal);
        throw new IllegalStateException("Illegal authentication class: " + auth.getClass());
    }

    public static boolean hasParamWriteAndGuiEditionRights() {
        // Requires the exact PAR_W right, whereas the next method accepts any right beginning with
        // the write prefix.
        return hasRight(SystemRights.PAR_W.name()) && hasHyperonStudioModificationRight();
    }

    public static boolean hasAnyParamWriteAndGuiEditionRights() {
        return hasAnyParamWriteRight() && hasHyperonStudioModificationRight();
    }

}

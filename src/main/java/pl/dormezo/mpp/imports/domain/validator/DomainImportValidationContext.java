/*
 * Holds the mutable state of one domain import validation run. It keeps the type and element
 * counters, the collected ValidationMessage set, and the collection paths, per-path collections
 * and per-path types filled while the definition is walked. It is created through of() from a
 * DomainImportContext, and the validators write into it as the run proceeds; getResult, getTotal
 * and hasCriticalErrors read it back. Lombok generates getters for every field and setters for the
 * non-final ones.
 */
package pl.dormezo.mpp.imports.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.lang.NonNull;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;

@Getter
@Setter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DomainImportValidationContext {

    /**
     * Suffix appended to a collection path that leads back to a type already on that path.
     */
    public static final char MULTIPLE_IDENT = '#';
    /**
     * Matches one or more /name[code] segments followed by a closing slash, e.g. /a[b]/c.d[e+f]/;
     * only the bracketed part also allows '+'.
     */
    public static final String REFERENCE_PATTERN = "(/[\\w.\\-_]+\\[[\\w.\\-_+]+\\])+/";
    /**
     * Resolved once when the class is loaded, not per message.
     */
    public static final String NO_ROOT_MSG = Messages.message("domain.import.type.notRootType");

    public static final String REFERENCE_LEVEL = "REFERENCE";
    public static final String ELEMENT_LEVEL = "ELEMENT";

    private final Set<String> collectionPaths = new HashSet<>();
    private final Map<String, DomainType> typeByPath = new HashMap<>();
    private final Map<String, DomainTypeCollection> collectionByPath = new HashMap<>();

    private int totalTypes;
    private int totalElements;

    /**
     * A set, so messages that are equal by ValidationMessage.equals are stored only once.
     */
    private Set<ValidationMessage> validationMessages = new HashSet<>();
    @NonNull
    private final DomainDefinition domain;

    @NonNull
    private final ImportConfiguration importConfiguration;

    public static DomainImportValidationContext of(@NonNull DomainImportContext domainImportContext) {
        return new DomainImportValidationContext(domainImportContext.getDomainDefinition(), domainImportContext.getImportConfiguration());
    }

    void incrementTotalElements() {
        totalElements++;
    }

    void resetTotalElements() {
        this.totalElements = 0;
    }

    void incrementTotalTypes() {
        totalTypes++;
    }

    void resetTotalTypes() {
        this.totalTypes = 0;
    }

    public void addValidationMessage(ValidationMessage validationMessage) {
        this.validationMessages.add(validationMessage);
    }

    /**
     * Adds the message unchanged; whether it counts in hasCriticalErrors depends only on the
     * message's own isError.
     */
    public void addCriticalError(ValidationMessage validationMessage) {
        addValidationMessage(validationMessage);
    }

    /**
     * The result carries only totalElements; the type count is read through getTotal.
     */
    public DomainValidationResult getResult() {
        return DomainValidationResult.createResultWithMessages(totalElements, this.getValidationMessages());
    }

    public boolean hasCriticalErrors() {
        return CollectionUtils.isNotEmpty(validationMessages)
            && validationMessages.stream()
            .anyMatch(ValidationMessage::isError);

    }

    /**
     * Example: 3 types and 10 elements give 3 when only the definition is imported, otherwise 13.
     */
    public int getTotal(boolean onlyDefinition) {
        if (onlyDefinition) {
            return this.totalTypes;
        }
        return totalElements + totalTypes;
    }

    String getConfigurationProfileCode() {
        return importConfiguration.getProfileCode();
    }

    boolean isOnlyDefinition() {
        return importConfiguration.isOnlyDefinition();
    }

}

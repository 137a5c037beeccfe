/*
 * Holds the state of one domain import: the parsed definition, the configuration, one
 * DomainImportStatus, and lists of domain types, collections and attributes queued for deletion.
 * Instances come only from of(), which rejects null arguments. The accessors on the definition
 * return empty lists or null when sections are absent, instead of failing. notifyNextElement
 * reports progress against elementsNumber, which has to be set before that.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;

/**
 * Context object used to hold domain definition and import configuration.
 */
@Getter
public class DomainImportContext {

    @NonNull
    private final DomainDefinition domainDefinition;
    @NonNull
    private final ImportConfiguration importConfiguration;
    /**
     * There is no getter: the count serves only notifyNextElement as the listener's total, and it
     * stays 0 until set.
     */
    @Getter(AccessLevel.NONE)
    @Setter
    private int elementsNumber;
    /**
     * Created once per context, so all code handed this context shares one status object.
     */
    private final DomainImportStatus domainImportStatus = new DomainImportStatus();
    /**
     * The deletion lists only grow; the addAll methods fill them and the getters expose them.
     */
    private final List<DomainType> domainTypesToDelete = new LinkedList<>();
    private final List<DomainTypeCollection> domainTypeCollectionsToDelete = new LinkedList<>();
    private final List<DomainTypeAttribute> domainTypeAttributesToDelete = new LinkedList<>();

    public static DomainImportContext of(@NonNull DomainDefinition domainDefinition, @NonNull ImportConfiguration importConfiguration) {
        return new DomainImportContext(domainDefinition, importConfiguration);
    }

    @NonNull
    public String getProfileCode() {
        return importConfiguration.getProfileCode();
    }

    /**
     * Each call reports one element by its code along with the total; when the configuration has
     * no listener, nothing happens.
     */
    public void notifyNextElement(String elementCode) {
        ProgressListener progressListener = importConfiguration.getProgressListener();
        if (progressListener != null) {
            progressListener.nextFile(elementCode, elementsNumber);
        }
    }

    public void addAllDomainTypesToDelete(Collection<DomainType> domainTypes) {
        domainTypesToDelete.addAll(domainTypes);
    }

    public void addAllDomainTypeCollectionsToDelete(Collection<DomainTypeCollection> domainTypeCollections) {
        domainTypeCollectionsToDelete.addAll(domainTypeCollections);
    }

    public void addAllDomainTypeAttributesToDelete(Collection<DomainTypeAttribute> domainTypeAttributes) {
        domainTypeAttributesToDelete.addAll(domainTypeAttributes);
    }

    /**
     * Returns the code of the first type flagged as root, or null when there are no types or none
     * is flagged.
     */
    @Nullable
    public String getRootTypeCode() {
        DomainTypes domainTypes = domainDefinition.getDomainTypes();
        if (Objects.isNull(domainTypes)) {
            return null;
        }
        return domainTypes.getDomainType().stream()
                .filter(pl.dormezo.mpp.imports.xml.domain.DomainType::isRootType)
                .findFirst()
                .map(pl.dormezo.mpp.imports.xml.domain.DomainType::getCode)
                .orElse(null);
    }

    /**
     * Returns an immutable empty list when the elements section is absent, so callers need no null
     * check.
     */
    public List<DomainElement> getDomainElements() {
        DomainElements domainElements = domainDefinition.getDomainElements();
        if (Objects.isNull(domainElements)) {
            return Collections.emptyList();
        }
        return domainElements.getDomainElement();
    }

    /**
     * Returns an immutable empty list when the types section is absent, so callers need no null
     * check.
     */
    public List<pl.dormezo.mpp.imports.xml.domain.DomainType> getDomainTypes() {
        DomainTypes domainTypes = domainDefinition.getDomainTypes();
        if (Objects.isNull(domainTypes)) {
            return Collections.emptyList();
        }
        return domainTypes.getDomainType();
    }

    private DomainImportContext(@NonNull DomainDefinition domainDefinition, @NonNull ImportConfiguration importConfiguration) {
        if (domainDefinition == null) {
            throw new NullPointerException("domainDefinition is marked non-null but is null");
        }
        if (importConfiguration == null) {
            throw new NullPointerException("importConfiguration is marked non-null but is null");
        }
        this.domainDefinition = domainDefinition;
        this.importConfiguration = importConfiguration;
    }
}

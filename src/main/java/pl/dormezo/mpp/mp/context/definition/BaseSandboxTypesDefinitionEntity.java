/*
 * Keeps the name, description and change dates shared by the sandbox definition entities, and JPA
 * lifecycle callbacks fill in the dates. Subclasses pass their own child collections to static
 * look-ups that return the first element with a matching id or name, or null.
 */
package pl.dormezo.mpp.mp.context.definition;

import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Name, description and change dates shared by the context model entities, with look-ups by id
 * and name over their child sets (a null set finds nothing).
 */
@MappedSuperclass
@Getter
@Setter
public abstract class BaseSandboxTypesDefinitionEntity {

    private String name;
    private String description;
    private Date createdDate;
    private Date modifiedDate;

    protected BaseSandboxTypesDefinitionEntity() {
    }

    protected BaseSandboxTypesDefinitionEntity(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public abstract Integer getId();

    @PrePersist
    void onCreate() {
        createdDate = new Date();
        // Both dates come from the same instant on insert, so a new row starts with equal created
        // and modified dates.
        modifiedDate = createdDate;
    }

    @PreUpdate
    void onUpdate() {
        modifiedDate = new Date();
    }

    protected static <T extends BaseSandboxTypesDefinitionEntity> T getById(Integer id, Collection<T> elements) {
        // Objects.equals lets a null id match an element whose id is still null, such as one not
        // yet persisted. Over a HashSet, which of several matches comes first is not fixed.
        return elements == null ? null : elements.stream().filter(e -> Objects.equals(e.getId(), id)).findFirst().orElse(null);
    }

    protected static <T extends BaseSandboxTypesDefinitionEntity> T getByName(String name, Collection<T> elements) {
        return elements == null ? null : elements.stream().filter(e -> Objects.equals(e.getName(), name)).findFirst().orElse(null);
    }

    protected static <T extends BaseSandboxTypesDefinitionEntity> boolean contains(String name, Collection<T> elements) {
        // Goes through getByName, so a null name counts as found when some element has a null
        // name.
        return getByName(name, elements) != null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + ", " + name + "]";
    }
}

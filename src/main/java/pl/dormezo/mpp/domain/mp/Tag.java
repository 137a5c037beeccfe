package pl.dormezo.mpp.domain.mp;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.DomainElement;

/**
 * A tag (formerly category); JPQL names it Category. A stored tag is equal to any instance with its id, so
 * it stands once in a parameter's or function's set; an unsaved one (id 0) only to itself.
 */
@Entity(name = "Category")
@Table(name = "Category")
@Getter
@Setter
@NoArgsConstructor
public class Tag extends Identifiable {

    private String name;
    private String description;
    @Type(type = "numeric_boolean")
    private boolean active = true;
    @Type(type = "numeric_boolean")
    private boolean accessControl;
    @ManyToMany(mappedBy = "categories")
    private Set<Parameter> parameters = new HashSet<>();
    @ManyToMany(mappedBy = "categories")
    private Set<Function> functions = new HashSet<>();
    @ManyToMany(mappedBy = "categories")
    private Set<DomainElement> domainElements = new HashSet<>();

    public Tag(int id) {
        this.id = id;
    }

    public Tag(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Tag && id != 0 && id == ((Tag) o).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

    /** Tag names are stored upper-cased. */
    public void upperCaseName() {
        if (name != null) {
            name = name.toUpperCase();
        }
    }
}

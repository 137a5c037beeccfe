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
 * A tag (formerly category); JPQL names it Category.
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

    /** Tag names are stored upper-cased. */
    public void upperCaseName() {
        if (name != null) {
            name = name.toUpperCase();
        }
    }
}

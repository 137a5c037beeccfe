/*
 * Defines a domain type within a profile: its code, name, nature, archive flag and whether it is a
 * root type. It also holds lazily loaded lists of its attributes, of collections whose type is
 * this one, and of collections whose collectionType is this one. Those lists do not cascade
 * persist or merge, but orphan removal deletes a row taken out of them. archive() renames the code
 * with a timestamp suffix, and the code length check is waived for archived types.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.mp.IdentifiableChangeMarker;

@Entity
public class DomainType extends IdentifiableChangeMarker {
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @Id
    @SequenceGenerator(name = "domaintype_id_generator", sequenceName = "SEQ_DOMAIN_TYPE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domaintype_id_generator")
    @Getter @Setter private int id;

    @ManyToOne @Getter @Setter private DomainProfile profile;
    /**
     * Twice MAX_CODE_LENGTH so an archived code fits: 100 characters plus "_" plus a 13-digit
     * millisecond count is 114, which is at most 200.
     */
    @Column(length = MAX_CODE_LENGTH * 2, nullable = false) @Getter @Setter
    private String code;
    @Column @Getter @Setter @Size(max = MAX_NAME_LENGTH)
    private String name;
    @Column(nullable = false) @Getter @Setter
    @Type(type = "numeric_boolean")
    private boolean rootType;
    @Getter @Setter @Enumerated(EnumType.STRING) private TypeNature typeNature;

    @Column(nullable = false) @Getter @Setter
    @Type(type = "numeric_boolean")
    private boolean archive;
    @Column @Getter @Setter private String description;

    @OneToMany(mappedBy = "type", fetch = FetchType.LAZY, orphanRemoval = true)
    @Getter @Setter private List<DomainTypeCollection> subTypes = new ArrayList<>();

    @BatchSize(size = 20)
    @OneToMany(mappedBy = "type", fetch = FetchType.LAZY, orphanRemoval = true)
    @Getter @Setter private List<DomainTypeAttribute> attributes = new ArrayList<>();

    @OneToMany(mappedBy = "collectionType", fetch = FetchType.LAZY, orphanRemoval = true)
    @Getter @Setter private List<DomainTypeCollection> collections = new ArrayList<>();

    /**
     * Appends "_" and the current epoch milliseconds to the code, then sets the flag. Calling it
     * twice appends two suffixes, and a null code becomes "null_" followed by the number.
     */
    public void archive() {
        code = code + "_" + (new Date()).getTime();
        archive = true;
    }

    /**
     * The validator reads this private method as the codeWithinLimit property. It passes for an
     * archived type, a null code or a code of at most 100 characters, so only an active type with
     * a code of 101 or more characters fails.
     */
    @AssertTrue
    private boolean isCodeWithinLimit() {
        return archive || code == null || code.length() <= MAX_CODE_LENGTH;
    }

    /**
     * Equality ignores id, code and archive: two types with equal profile, name, description,
     * rootType and typeNature are equal even with different ids. hashCode uses a subset of these
     * fields, so equal objects still get equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DomainType that = (DomainType) o;
        return rootType == that.rootType &&
                Objects.equals(profile, that.profile) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                typeNature == that.typeNature;
    }

    @Override
    public int hashCode() {
        return Objects.hash(profile, name, rootType, typeNature);
    }
}

/*
 * Tag as sent over the api. isNewObject treats a null id as not yet stored, and copy builds a
 * separate TagDto that holds the same field values.
 */
package pl.dormezo.mpp.mp.api.dto.category;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tag (formerly category). Tags are equal by name, which is stored upper-cased and unique.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(of = "name")
public class TagDto implements Serializable {

    private Integer id;
    @NotBlank(message = "{common.notNull}")
    private String name;
    private String description;
    /**
     * New tags start active, and accessControl starts false.
     */
    private boolean active = true;
    private boolean accessControl;

    /**
     * The id stays null, so a tag built this way counts as new.
     */
    public TagDto(String name) {
        this.name = name;
    }

    public boolean isNewObject() {
        return id == null;
    }

    /**
     * The fields are copied directly rather than through setters. The copy equals the original
     * because equality uses the name only.
     */
    public TagDto copy() {
        TagDto copy = new TagDto(name);
        copy.id = id;
        copy.description = description;
        copy.active = active;
        copy.accessControl = accessControl;
        return copy;
    }
}

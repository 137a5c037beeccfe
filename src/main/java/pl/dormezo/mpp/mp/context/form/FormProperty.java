package pl.dormezo.mpp.mp.context.form;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/** A context property as shown in a form: path, type, description and suggested values (null when none). */
@Getter
@Setter
public class FormProperty implements Serializable {

    private String name;
    private String type;
    private String description;
    private Collection<String> suggestedValues;
}

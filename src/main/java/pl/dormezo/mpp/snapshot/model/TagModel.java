package pl.dormezo.mpp.snapshot.model;

import lombok.Data;

/**
 * A tag read from a snapshot: the name comes from the file name, the description from its content.
 */
@Data
public class TagModel {
    private String name;
    private String description;
}

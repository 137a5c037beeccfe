package pl.dormezo.mpp.snapshot.model;

import lombok.Value;

/**
 * An element changed by a snapshot import that could not be published: its path (code) and why.
 */
@Value
public class UnpublishedChange {
    String path;
    String message;
}

package pl.dormezo.mpp.ui.administration.snapshot.imports.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Options of a snapshot import: the uploaded file, whether to commit the session at once and
 * whether to follow the configuration file in the snapshot.
 */
@Getter
@AllArgsConstructor
public class ImportConfigurationModel {

    private final String uploadedFilename;
    private final boolean autocommit;
    private final boolean considerConfigFile;
}

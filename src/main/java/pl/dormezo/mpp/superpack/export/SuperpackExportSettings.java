package pl.dormezo.mpp.superpack.export;

/**
 * Settings of the pack export, read from system properties.
 */
final class SuperpackExportSettings {
    static final String EXPORT_ALIAS_WITH_MASTER = "mpp.superpack.export.aliasWithMaster";

    private SuperpackExportSettings() {
    }

    /**
     * Whether an alias parameter is exported together with its master; true unless the property is "false".
     */
    static boolean exportAliasWithMaster() {
        return !"false".equalsIgnoreCase(System.getProperty(EXPORT_ALIAS_WITH_MASTER));
    }
}

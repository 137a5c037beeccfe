package pl.dormezo.mpp.mp.service.configuration;

/**
 * Available areas of application configuration
 */
public enum ConfigArea {

    /**
     * Used through toString() as the area key in parameter lookups.
     */
    MPP
}

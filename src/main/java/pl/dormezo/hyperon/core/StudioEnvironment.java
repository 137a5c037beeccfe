package pl.dormezo.hyperon.core;

/**
 * Tells whether the running environment is the new or the old Studio.
 */
public interface StudioEnvironment {

    /**
     * @return true - if current environment is a "new Studio" one, false - otherwise
     */
    boolean isNew();

    /**
     * @return true - if current environment is an "old Studio" one, false - otherwise
     */
    boolean isOld();
}

package pl.dormezo.mpp.mp.service;

/**
 * Kind of a progress value reported by an exporter.
 */
public enum ValueTypeEnum {
    ROW
}

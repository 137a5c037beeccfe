package pl.dormezo.mpp.snapshot.job.imp.domain;

/**
 * An element directory found below collection/@regions/region/version/.
 */
public record ElementWithRegionVersion(String elementName, String regionCode, String version) {
}

/*
 * Read-only row built by the JPQL constructor expression, holding one region version next to the
 * number the user selected for the same region.
 */
package pl.dormezo.mpp.dao.region;

/**
 * Data transfer object class to view region version and user's version
 * used in query {@link pl.dormezo.mpp.dao.region.RegionVersionDao#findUserVersions(String, String)}
 */
public class UserRegionVersionsResult {
	private String regionCode;
	/**
	 * Null when the user has not selected a version for this region, because the subquery then
	 * returns no row.
	 */
	private String userVersionNumber;
	/**
	 * A primitive, so the active column must not be null for the constructor call to succeed.
	 */
	private boolean versionActive;
	private String versionDescription;
	private String versionNumber;

	/**
	 * The parameter order and types must match the select list in the query exactly, as the JPA
	 * provider resolves the constructor by position.
	 */
	public UserRegionVersionsResult(String regionCode, String userVersionNumber,
									boolean versionActive, String versionDescription, String versionNumber) {
		this.regionCode = regionCode;
		this.userVersionNumber = userVersionNumber;
		this.versionActive = versionActive;
		this.versionDescription = versionDescription;
		this.versionNumber = versionNumber;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public String getUserVersionNumber() {
		return userVersionNumber;
	}

	public boolean isVersionActive() {
		return versionActive;
	}

	public String getVersionDescription() {
		return versionDescription;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

}

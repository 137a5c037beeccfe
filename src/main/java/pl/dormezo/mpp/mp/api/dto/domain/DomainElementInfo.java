/*
 * Keeps an element's id, full path and region version, plus a comma-separated list of session ids
 * that grows through addSession and is read back as a single string by getSessions.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.io.Serializable;

/**
 * The objects of this class are used to store some information about the element.
 */
public class DomainElementInfo implements Serializable {

	public static final String PATH_PROP = "path";

	public static final String REGION_PROP = "regionVersion";

	public static final String SESSION_PROP = "sessions";

	private static final long serialVersionUID = 636512327809258561L;

	/**
	 * Element id.
	 */
	private int id;
	private String path;
	private String regionVersion;
	private StringBuilder sessions = new StringBuilder();

	public DomainElementInfo(int id, String fullPathToElement, String regionVersion) {
		this.id = id;
		this.path = fullPathToElement;
		this.regionVersion = regionVersion;
	}

	public String getSessions() {
		return sessions.toString();
	}

	/**
	 * A comma goes only between entries, so adding "a" then "b" gives "a,b"; duplicates are kept,
	 * and an empty first id leaves the builder empty, so the next id gets no leading comma.
	 */
	public void addSession(String sessionId) {
		if (sessions.length() != 0) {
			sessions.append(",");
		}

		sessions.append(sessionId);
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getRegionVersion() {
		return regionVersion;
	}

}

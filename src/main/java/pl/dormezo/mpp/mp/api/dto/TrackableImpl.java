/*
 * Holds a `Trackable`'s id, code, last-update date and session id, all fixed at construction.
 * `getRegionVersion` always throws, so an instance fits only where the region version is never
 * read.
 */
package pl.dormezo.mpp.mp.api.dto;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Date;

import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Temporary implementation to clone existing {@code Trackable} objects.
 *
 */
@ToString
public class TrackableImpl implements Trackable {

	private final int id;

	private final String code;

	/**
	 * The `Date` reference is kept exactly as it was passed in, so later changes to that object
	 * show through `getLastUpdate`.
	 */
	private final Date lastUpdate;

	private final int session;

	public TrackableImpl(int id, String code, Date lastUpdate, int session) {
		this.id = id;
		this.code = code;
		this.lastUpdate = lastUpdate;
		this.session = session;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public Date getLastUpdate() {
		return lastUpdate;
	}

	@Override
	public int getSessionId() {
		return session;
	}

	/**
	 * @throws OblevikRuntimeException always, this method is not supported
	 */
	@Override
	public RegionVersionDto getRegionVersion() {
		throw new OblevikRuntimeException("Assertion failed - unexpected usage");
	}
}

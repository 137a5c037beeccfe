/*
 * Immutable pair of a parameter entry id and its new SHA-1 code, queued by the repair path and
 * written in batches through ParamSha1Dao.updateSha1Values.
 */
package pl.dormezo.mpp.mp.service.job.digest;

public class UpdateSha1Request {

    private final int paramEntryId;
    private final String sha1;

    public int getParamEntryId() {
        return paramEntryId;
    }

    public String getSha1() {
        return sha1;
    }

    @Override
    public String toString() {
        return "UpdateSha1Request(paramEntryId=" + this.getParamEntryId() + ", sha1=" + this.getSha1() + ")";
    }


	public UpdateSha1Request(int paramEntryId, String sha1) {
		this.paramEntryId = paramEntryId;
		this.sha1 = sha1;
	}
}

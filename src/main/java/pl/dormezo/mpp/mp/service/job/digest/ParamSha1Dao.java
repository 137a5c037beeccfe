package pl.dormezo.mpp.mp.service.job.digest;

import java.util.List;

/** Reads and writes the SHA-1 codes of parameter entries. */
public interface ParamSha1Dao {

    int countAllEntries();

    void updateSha1Values(List<UpdateSha1Request> buffer);
}

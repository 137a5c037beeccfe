/*
 * Immutable value holding a parameter's id, code, last-update time as epoch milliseconds and a
 * digest string, buildable from a Date or from a ParamDigestDto.
 */
package pl.dormezo.mpp.mp.service.helper;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Value;
import pl.dormezo.mpp.mp.api.dto.extract.ParamDigestDto;

@Value
@AllArgsConstructor
public class ParamSha1 {

    private final int pid;

    private final String code;

    private final long lastUpdate;

    private final String sha1;

    /**
     * Converts the Date to epoch milliseconds, so a null lastUpdate throws NullPointerException.
     */
    public ParamSha1(int pid, String code, Date lastUpdate, String sha1) {
        this(pid, code, lastUpdate.getTime(), sha1);
    }

    public ParamSha1(ParamDigestDto p) {
        this(p.getPid(), p.getCode(), p.getLastupdate(), p.getDigest());
    }
}

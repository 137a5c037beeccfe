package pl.dormezo.mpp.mp.api.dto.extract;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stored digest of a parameter's entries, with its code and last update. */
@Getter
@AllArgsConstructor
public class ParamDigestDto {

    private final int pid;
    private final String code;
    private final Date lastupdate;
    private final String digest;
}

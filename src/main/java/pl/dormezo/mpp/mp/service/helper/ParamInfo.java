package pl.dormezo.mpp.mp.service.helper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Id and code of a temporary parameter prepared for activation. */
@Getter
@AllArgsConstructor
public class ParamInfo {

    private final int pid;
    private final String code;
}

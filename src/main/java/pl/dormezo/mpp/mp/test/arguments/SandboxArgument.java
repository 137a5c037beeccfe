package pl.dormezo.mpp.mp.test.arguments;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sandbox (context) argument of a test case or simulation: code, type (e.g. string, number) and value.
 */
@Getter
@Setter
@NoArgsConstructor
public class SandboxArgument implements TestArgument {

    private String code;
    private String type;
    private String value;

    public SandboxArgument(String code, String type, String value) {
        this.code = code;
        this.type = type;
        this.value = value;
    }
}

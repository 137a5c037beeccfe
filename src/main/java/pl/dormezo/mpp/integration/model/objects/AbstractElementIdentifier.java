/*
 * Base for identifiers made of a code and an optional version identifier, both set once in the
 * constructor and read back through getters.
 */
package pl.dormezo.mpp.integration.model.objects;

import javax.validation.constraints.NotNull;

public abstract class AbstractElementIdentifier {

    @NotNull
    protected String code;

    protected HyperonVersionIdentifier version;

    public AbstractElementIdentifier(String code, HyperonVersionIdentifier version) {
        this.code = code;
        this.version = version;
    }

    @Override
    public String toString() {
        // Produces, for example, [code:'P1', version:HyperonVersionIdentifier(profile=A, region=B,
        // version=1)]. When version is null the second part is dropped, giving [code:'P1'].
        StringBuilder sb = new StringBuilder();
        sb.append("[code:'").append(code).append("'");
        if (version != null) {
            sb.append(", ").append("version:").append(version);
        }
        sb.append("]");
        return sb.toString();
    }

    public String getCode() {
        return code;
    }

    public HyperonVersionIdentifier getVersion() {
        return version;
    }
}

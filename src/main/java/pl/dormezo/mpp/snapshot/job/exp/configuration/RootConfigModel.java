/*
 * Holds the root of an exported snapshot configuration as a Jackson-mapped object. The export
 * time, profile set, build version and matrix-search flag are fixed at construction, either by
 * Jackson through the annotated constructor or by defaultExportModel. The five section models stay
 * null until their setters are called after construction. SnapshotExportConfigurationCreatorImpl
 * builds one model per export, sets the sections its configuration holds, and hands it to a
 * writer. equals, hashCode and toString cover all nine fields.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Set;

/**
 * Null fields, such as sections that were never set, are left out when Jackson writes the object;
 * the flag is a primitive boolean, so it is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RootConfigModel {

    /**
     * Only year to minute is written and parsed, so the seconds and fractions of a time such as
     * LocalDateTime.now() are lost once the file is read back.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm")
    private final LocalDateTime exportTime;
    /**
     * Kept as passed in, not copied, so a caller that later changes the set also changes this
     * model and its hashCode.
     */
    private final Set<String> profiles;
    /**
     * Filled from either JSON key. It is written back only as oblevikBuildVersion, because there is
     * no getter for the other key.
     */
    private final String oblevikBuildVersion;

    /**
     * defaultExportModel always sets this to false; only a constructor call, such as Jackson
     * reading a file, can make it true.
     */
    private final boolean searchWithinParameterMatrix;

    /**
     * The section fields are the only mutable state; each one stays null when its section was not
     * configured or never set.
     */
    private FunctionAndParamConfigModel functions;
    private FunctionAndParamConfigModel parameters;
    private DomainConfigModel domain;
    private TestConfigModel test;
    private TestPackageConfigModel testPackage;

    /**
     * Both build-version keys feed the one field, so a file carrying either key is read into it.
     */
    @JsonCreator
    public RootConfigModel(
        @JsonProperty("exportTime") LocalDateTime exportTime,
        @JsonProperty("profiles") Set<String> profiles,
        @JsonProperty("searchWithinParameterMatrix") boolean searchWithinParameterMatrix,
        @JsonProperty(value = "oblevikBuildVersion", required = false) String oblevikBuildVersion,
        @JsonProperty(value = "hyperonBuildVersion", required = false) String hyperonBuildVersion
    ) {
        this.exportTime = exportTime;
        this.profiles = profiles;
        this.searchWithinParameterMatrix = searchWithinParameterMatrix;
        // hyperonBuildVersion takes precedence. With oblevik "a" and hyperon "b" the stored value
        // is "b". Oblevik is used only when hyperon is null.
        if(hyperonBuildVersion != null){
            this.oblevikBuildVersion = hyperonBuildVersion;
        } else {
            this.oblevikBuildVersion = oblevikBuildVersion;
        }
    }

    /**
     * Passes the same version under both keys, so the precedence rule stores it unchanged, null
     * included; the matrix-search flag is false and every section starts null.
     */
    public static RootConfigModel defaultExportModel(LocalDateTime exportTime, Set<String> profiles, String oblevikBuildVersion) {
        return new RootConfigModel(exportTime, profiles, false, oblevikBuildVersion, oblevikBuildVersion);
    }

    public LocalDateTime getExportTime() {
        return this.exportTime;
    }

    public Set<String> getProfiles() {
        return this.profiles;
    }

    public String getOblevikBuildVersion() {
        return this.oblevikBuildVersion;
    }

    public boolean isSearchWithinParameterMatrix() {
        return this.searchWithinParameterMatrix;
    }

    public FunctionAndParamConfigModel getFunctions() {
        return this.functions;
    }

    public FunctionAndParamConfigModel getParameters() {
        return this.parameters;
    }

    public DomainConfigModel getDomain() {
        return this.domain;
    }

    public TestConfigModel getTest() {
        return this.test;
    }

    public TestPackageConfigModel getTestPackage() {
        return this.testPackage;
    }

    public void setFunctions(FunctionAndParamConfigModel functions) {
        this.functions = functions;
    }

    public void setParameters(FunctionAndParamConfigModel parameters) {
        this.parameters = parameters;
    }

    public void setDomain(DomainConfigModel domain) {
        this.domain = domain;
    }

    public void setTest(TestConfigModel test) {
        this.test = test;
    }

    public void setTestPackage(TestPackageConfigModel testPackage) {
        this.testPackage = testPackage;
    }

    /**
     * Compares all nine fields, the mutable sections included, so two models built with the same
     * arguments stop being equal once a section is set on only one of them.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RootConfigModel)) return false;
        final RootConfigModel other = (RootConfigModel)o;
        if (this.isSearchWithinParameterMatrix() != other.isSearchWithinParameterMatrix()) return false;
        final Object thisExportTime = this.getExportTime();
        final Object otherExportTime = other.getExportTime();
        if (thisExportTime == null ? otherExportTime != null : !thisExportTime.equals(otherExportTime)) return false;
        final Object thisProfiles = this.getProfiles();
        final Object otherProfiles = other.getProfiles();
        if (thisProfiles == null ? otherProfiles != null : !thisProfiles.equals(otherProfiles)) return false;
        final Object thisOblevikBuildVersion = this.getOblevikBuildVersion();
        final Object otherOblevikBuildVersion = other.getOblevikBuildVersion();
        if (thisOblevikBuildVersion == null ? otherOblevikBuildVersion != null : !thisOblevikBuildVersion.equals(otherOblevikBuildVersion))
            return false;
        final Object thisFunctions = this.getFunctions();
        final Object otherFunctions = other.getFunctions();
        if (thisFunctions == null ? otherFunctions != null : !thisFunctions.equals(otherFunctions)) return false;
        final Object thisParameters = this.getParameters();
        final Object otherParameters = other.getParameters();
        if (thisParameters == null ? otherParameters != null : !thisParameters.equals(otherParameters)) return false;
        final Object thisDomain = this.getDomain();
        final Object otherDomain = other.getDomain();
        if (thisDomain == null ? otherDomain != null : !thisDomain.equals(otherDomain)) return false;
        final Object thisTest = this.getTest();
        final Object otherTest = other.getTest();
        if (thisTest == null ? otherTest != null : !thisTest.equals(otherTest)) return false;
        final Object thisTestPackage = this.getTestPackage();
        final Object otherTestPackage = other.getTestPackage();
        if (thisTestPackage == null ? otherTestPackage != null : !thisTestPackage.equals(otherTestPackage))
            return false;
        return true;
    }

    /**
     * Uses the same nine fields as equals, adding 79 or 97 for the flag and 43 for each null; a
     * false flag, for example, gives 1*59+97 = 156 before the next field is mixed in. Because the
     * sections are mutable, calling a setter after the model is put into a hash-based set or map
     * changes its hash, and the entry can no longer be found there.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isSearchWithinParameterMatrix() ? 79 : 97);
        final Object thisExportTime = this.getExportTime();
        result = result * PRIME + (thisExportTime == null ? 43 : thisExportTime.hashCode());
        final Object thisProfiles = this.getProfiles();
        result = result * PRIME + (thisProfiles == null ? 43 : thisProfiles.hashCode());
        final Object thisOblevikBuildVersion = this.getOblevikBuildVersion();
        result = result * PRIME + (thisOblevikBuildVersion == null ? 43 : thisOblevikBuildVersion.hashCode());
        final Object thisFunctions = this.getFunctions();
        result = result * PRIME + (thisFunctions == null ? 43 : thisFunctions.hashCode());
        final Object thisParameters = this.getParameters();
        result = result * PRIME + (thisParameters == null ? 43 : thisParameters.hashCode());
        final Object thisDomain = this.getDomain();
        result = result * PRIME + (thisDomain == null ? 43 : thisDomain.hashCode());
        final Object thisTest = this.getTest();
        result = result * PRIME + (thisTest == null ? 43 : thisTest.hashCode());
        final Object thisTestPackage = this.getTestPackage();
        result = result * PRIME + (thisTestPackage == null ? 43 : thisTestPackage.hashCode());
        return result;
    }

    /**
     * Nested sections print through their own toString, and unset ones print as null.
     */
    public String toString() {
        return "RootConfigModel(exportTime=" + this.getExportTime() + ", profiles=" + this.getProfiles() + ", oblevikBuildVersion=" + this.getOblevikBuildVersion() + ", searchWithinParameterMatrix=" + this.isSearchWithinParameterMatrix() + ", functions=" + this.getFunctions() + ", parameters=" + this.getParameters() + ", domain=" + this.getDomain() + ", test=" + this.getTest() + ", testPackage=" + this.getTestPackage() + ")";
    }
}

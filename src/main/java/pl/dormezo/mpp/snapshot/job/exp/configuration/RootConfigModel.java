package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Set;

/**
 * NON_NULL drops the null sections from the written JSON, so elements that were not configured do
 * not appear at all. The primitive searchWithinParameterMatrix is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RootConfigModel {

    /**
     * The pattern keeps only minutes. Seconds and nanos are lost when written, so a model read
     * back from the file is not equal to the one that produced it.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm")
    private final LocalDateTime exportTime;
    private final Set<String> profiles;
    /**
     * Filled from either JSON key. It is written back only as oblevikBuildVersion, because there is
     * no getter for the other key.
     */
    private final String oblevikBuildVersion;

    private final boolean searchWithinParameterMatrix;

    /**
     * These sections stay mutable and are attached after construction. A null section means the
     * element is not part of the export.
     */
    private FunctionAndParamConfigModel functions;
    private FunctionAndParamConfigModel parameters;
    private DomainConfigModel domain;
    private TestConfigModel test;
    private TestPackageConfigModel testPackage;

    /**
     * Accepts both version keys, so files carrying either name can be read. A missing
     * searchWithinParameterMatrix maps to the primitive's false.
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
     * Used when creating an export. Matrix search is always false here.
     */
    public static RootConfigModel defaultExportModel(LocalDateTime exportTime, Set<String> profiles, String oblevikBuildVersion) {
        // The same version is passed under both keys, so the precedence rule cannot pick a
        // different value.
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
     * Compares the mutable sections too. Setting a section after the model is put in a hash-based
     * collection changes its equality and hash.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RootConfigModel)) return false;
        final RootConfigModel other = (RootConfigModel)o;
        if (this.isSearchWithinParameterMatrix() != other.isSearchWithinParameterMatrix()) return false;
        final Object this$exportTime = this.getExportTime();
        final Object other$exportTime = other.getExportTime();
        if (this$exportTime == null ? other$exportTime != null : !this$exportTime.equals(other$exportTime)) return false;
        final Object this$profiles = this.getProfiles();
        final Object other$profiles = other.getProfiles();
        if (this$profiles == null ? other$profiles != null : !this$profiles.equals(other$profiles)) return false;
        final Object this$oblevikBuildVersion = this.getOblevikBuildVersion();
        final Object other$oblevikBuildVersion = other.getOblevikBuildVersion();
        if (this$oblevikBuildVersion == null ? other$oblevikBuildVersion != null : !this$oblevikBuildVersion.equals(other$oblevikBuildVersion))
            return false;
        final Object this$functions = this.getFunctions();
        final Object other$functions = other.getFunctions();
        if (this$functions == null ? other$functions != null : !this$functions.equals(other$functions)) return false;
        final Object this$parameters = this.getParameters();
        final Object other$parameters = other.getParameters();
        if (this$parameters == null ? other$parameters != null : !this$parameters.equals(other$parameters)) return false;
        final Object this$domain = this.getDomain();
        final Object other$domain = other.getDomain();
        if (this$domain == null ? other$domain != null : !this$domain.equals(other$domain)) return false;
        final Object this$test = this.getTest();
        final Object other$test = other.getTest();
        if (this$test == null ? other$test != null : !this$test.equals(other$test)) return false;
        final Object this$testPackage = this.getTestPackage();
        final Object other$testPackage = other.getTestPackage();
        if (this$testPackage == null ? other$testPackage != null : !this$testPackage.equals(other$testPackage))
            return false;
        return true;
    }

    /**
     * Booleans contribute 79 or 97 and null fields contribute 43. It covers the same fields as
     * equals, so the two stay consistent.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isSearchWithinParameterMatrix() ? 79 : 97);
        final Object $exportTime = this.getExportTime();
        result = result * PRIME + ($exportTime == null ? 43 : $exportTime.hashCode());
        final Object $profiles = this.getProfiles();
        result = result * PRIME + ($profiles == null ? 43 : $profiles.hashCode());
        final Object $oblevikBuildVersion = this.getOblevikBuildVersion();
        result = result * PRIME + ($oblevikBuildVersion == null ? 43 : $oblevikBuildVersion.hashCode());
        final Object $functions = this.getFunctions();
        result = result * PRIME + ($functions == null ? 43 : $functions.hashCode());
        final Object $parameters = this.getParameters();
        result = result * PRIME + ($parameters == null ? 43 : $parameters.hashCode());
        final Object $domain = this.getDomain();
        result = result * PRIME + ($domain == null ? 43 : $domain.hashCode());
        final Object $test = this.getTest();
        result = result * PRIME + ($test == null ? 43 : $test.hashCode());
        final Object $testPackage = this.getTestPackage();
        result = result * PRIME + ($testPackage == null ? 43 : $testPackage.hashCode());
        return result;
    }

    public String toString() {
        return "RootConfigModel(exportTime=" + this.getExportTime() + ", profiles=" + this.getProfiles() + ", oblevikBuildVersion=" + this.getOblevikBuildVersion() + ", searchWithinParameterMatrix=" + this.isSearchWithinParameterMatrix() + ", functions=" + this.getFunctions() + ", parameters=" + this.getParameters() + ", domain=" + this.getDomain() + ", test=" + this.getTest() + ", testPackage=" + this.getTestPackage() + ")";
    }
}

/*
 * Holds the override flags for a snapshot import, grouped by the kind of content they apply to:
 * parameters, functions, domains, tests and test packages. The builder collects each group through
 * chained setters. build() passes all five values to the record constructor, so any group that was
 * never set stays null in the result. Parameter and function groups carry three flags, while the
 * other three groups carry only removeNotInSnapshot.
 */
package pl.dormezo.mpp.snapshot.configuration.imp;

public record ConfigOverwritten(
    ParameterConfigOverwritten parameterConfig,
    FunctionConfigOverwritten functionConfig,
    DomainConfigOverwritten domainConfig,
    TestConfigOverwritten testConfig,
    TestPackageConfigOverwritten testPackageConfig) {

    public static ConfigOverwrittenBuilder builder() {
        return new ConfigOverwrittenBuilder();
    }

    public static class ConfigOverwrittenBuilder {
        private ParameterConfigOverwritten parameterConfig;
        private FunctionConfigOverwritten functionConfig;
        private DomainConfigOverwritten domainConfig;
        private TestConfigOverwritten testConfig;
        private TestPackageConfigOverwritten testPackageConfig;

        /**
         * Package-private, so code outside this package must start from
         * ConfigOverwritten.builder() rather than calling new.
         */
        ConfigOverwrittenBuilder() {
        }

        public ConfigOverwrittenBuilder parameterConfig(ParameterConfigOverwritten parameterConfig) {
            this.parameterConfig = parameterConfig;
            return this;
        }

        public ConfigOverwrittenBuilder functionConfig(FunctionConfigOverwritten functionConfig) {
            this.functionConfig = functionConfig;
            return this;
        }

        public ConfigOverwrittenBuilder domainConfig(DomainConfigOverwritten domainConfig) {
            this.domainConfig = domainConfig;
            return this;
        }

        public ConfigOverwrittenBuilder testConfig(TestConfigOverwritten testConfig) {
            this.testConfig = testConfig;
            return this;
        }

        public ConfigOverwrittenBuilder testPackageConfig(TestPackageConfigOverwritten testPackageConfig) {
            this.testPackageConfig = testPackageConfig;
            return this;
        }

        /**
         * There is no validation: calling build() on a fresh builder yields a record whose five
         * components are all null, and each call makes a new record.
         */
        public ConfigOverwritten build() {
            return new ConfigOverwritten(this.parameterConfig, this.functionConfig, this.domainConfig, this.testConfig, this.testPackageConfig);
        }

        @Override
        public String toString() {
            // Prints each nested record through its generated toString, or "null" for any group
            // not set.
            return "ConfigOverwritten.ConfigOverwrittenBuilder(parameterConfig=" + this.parameterConfig + ", functionConfig=" + this.functionConfig + ", domainConfig=" + this.domainConfig + ", testConfig=" + this.testConfig + ", testPackageConfig=" + this.testPackageConfig + ")";
        }
    }

    /**
     * The three flags are independent booleans with no defaults beyond false, so every combination
     * can be expressed.
     */
    public static record ParameterConfigOverwritten(boolean removeNotInSnapshot, boolean forceDelete, boolean searchWithinParameterMatrix) {
    }

    public static record FunctionConfigOverwritten(boolean removeNotInSnapshot, boolean forceDelete, boolean searchWithinParameterMatrix) {
    }

    /**
     * The domain, test and test package groups each carry only the removeNotInSnapshot flag.
     */
    public static record DomainConfigOverwritten(boolean removeNotInSnapshot) {
    }

    public static record TestConfigOverwritten(boolean removeNotInSnapshot) {
    }

    public static record TestPackageConfigOverwritten(boolean removeNotInSnapshot) {
    }
}

/*
 * Turns the SAML beans on only when the environment property authType equals saml, ignoring case.
 */
package pl.dormezo.mpp.configuration.security.saml;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

class SAMLCondition implements ConfigurationCondition {

    @Override
    public ConfigurationPhase getConfigurationPhase() {
        // The condition runs while configuration classes are parsed, so a non-match skips the
        // whole annotated class before any of its beans are registered.
        return ConfigurationPhase.PARSE_CONFIGURATION;
    }

    @Override
    public boolean matches(ConditionContext conditionContext,
                           AnnotatedTypeMetadata annotatedTypeMetadata) {
        String  isSAMLAuthType = conditionContext.getEnvironment().getProperty("authType");
        // Calling equalsIgnoreCase on the literal means a missing property gives false instead of
        // throwing.
        return "saml".equalsIgnoreCase(isSAMLAuthType);
    }
}

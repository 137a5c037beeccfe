/*
 * Enables beans that use this condition, such as CasAuthenticator, only when the property authType
 * equals cas, ignoring case; a missing property reads as empty and does not match.
 */
package pl.dormezo.mpp.configuration.security.cas;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class CasCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return conditionContext.getEnvironment().getProperty("authType", "").equalsIgnoreCase("cas");
    }
}

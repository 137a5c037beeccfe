/*
 * Holds the SAML settings injected from the hyperon.saml properties and hands them to the
 * configuration classes through getters. None of the placeholders has a default, so a missing
 * property fails startup when this bean is created. After injection, the base URL, response skew
 * and roles origin are logged at trace level; the keystore passwords are not logged.
 */
package pl.dormezo.mpp.configuration.security.saml;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(SAMLCondition.class)
public class SAMLProperties {

    private static final Logger log = LoggerFactory.getLogger(SAMLProperties.class);

    @Value("${hyperon.saml.baseUrl}")
    private String baseUrl;

    @Value("${hyperon.saml.entityId}")
    private String entityId;

    @Value("${hyperon.saml.idpMetadataFilePath}")
    private String idpMetadataFilePath;

    /**
     * Converted to int on injection, so a non-numeric value fails startup; it is used as the
     * allowed clock skew for SAML responses.
     */
    @Value("${hyperon.saml.responseSkew}")
    private int responseSkew;

    @Value("${hyperon.saml.keyStore.path}")
    private String keyStorePath;

    /**
     * Password of the keystore file itself.
     */
    @Value("${hyperon.saml.keyStore.pass}")
    private String keyStorePass;

    @Value("${hyperon.saml.keyStore.alias}")
    private String keyStoreAlias;

    /**
     * Password of the key under keyStoreAlias, separate from the store password.
     */
    @Value("${hyperon.saml.keyStore.keyPass}")
    private String keyStoreKeyPass;

    @Value("${hyperon.saml.roles.origin}")
    private String rolesOrigin;

    @PostConstruct
    void log() {
        log.trace("baseUrl {}", baseUrl);
        log.trace("responseSkew {}", responseSkew);
        log.trace("rolesOrigin {}", rolesOrigin);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getIdpMetadataFilePath() {
        return idpMetadataFilePath;
    }

    public int getResponseSkew() {
        return responseSkew;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public String getKeyStoreKeyPass() {
        return keyStoreKeyPass;
    }

    public String getRolesOrigin() {
        return rolesOrigin;
    }
}

/*
 * Builds the metadata side of the SAML setup: the generator of this service provider's own
 * metadata, the keys from a JKS keystore that it signs with, the identity provider's metadata read
 * from a file, and a caching manager over that provider. It also provides the XML parser pool, the
 * Velocity engine and the redirect and POST bindings that the SAML processor uses. A daemon timer
 * started in init schedules the file provider's reloads and is purged and cancelled on shutdown.
 * Its settings come from the injected SAMLProperties.
 */
package pl.dormezo.mpp.configuration.security.saml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.util.VelocityFactory;

@Configuration
@Conditional(SAMLCondition.class)
class SAMLMetadataConfiguration {

    /**
     * Passed to the file metadata provider, which runs its scheduled reloads on this timer.
     */
    private Timer backgroundTaskTimer;

    @Autowired
    private SAMLProperties samlProperties;

    @PostConstruct
    void init() {
        // true makes the timer thread a daemon, so it cannot keep the JVM running on its own.
        backgroundTaskTimer = new Timer(true);
    }

    @PreDestroy
    void destroy() {
        // purge first drops cancelled tasks, then cancel stops the timer thread; a task that is
        // already running is allowed to finish.
        backgroundTaskTimer.purge();
        backgroundTaskTimer.cancel();
    }

    @Bean
    MetadataGeneratorFilter metadataGeneratorFilter() {
        return new MetadataGeneratorFilter(metadataGenerator());
    }

    @Bean
    MetadataGenerator metadataGenerator() {
        MetadataGenerator metadataGenerator = new MetadataGenerator();
        metadataGenerator.setEntityId(samlProperties.getEntityId());
        // The generated metadata declares that this service provider signs its authentication
        // requests.
        metadataGenerator.setRequestSigned(true);
        // Endpoint URLs in the metadata come from the same base URL that the context provider in
        // SAMLConfiguration uses, so the two agree.
        metadataGenerator.setEntityBaseURL(samlProperties.getBaseUrl());
        metadataGenerator.setKeyManager(keyManager());
        return metadataGenerator;
    }

    @Bean
    KeyManager keyManager() {
        FileSystemResource storeFile = new FileSystemResource(samlProperties.getKeyStorePath());
        Map<String, String> passwords = new HashMap<>();
        // A single entry maps the alias to its key password; the same alias is also the default
        // key, so it must exist in the store.
        passwords.put(samlProperties.getKeyStoreAlias(), samlProperties.getKeyStoreKeyPass());
        return new JKSKeyManager(storeFile, samlProperties.getKeyStorePass(), passwords, samlProperties.getKeyStoreAlias());
    }

    @Bean
    ExtendedMetadata extendedMetadata() {
        ExtendedMetadata extendedMetadata = new ExtendedMetadata();
        // The metadata is neither used for identity provider discovery nor signed.
        extendedMetadata.setIdpDiscoveryEnabled(false);
        extendedMetadata.setSignMetadata(false);
        return extendedMetadata;
    }

    @Bean
    ExtendedMetadataDelegate idpMetadata(StaticBasicParserPool parserPool) throws MetadataProviderException {

        // The identity provider's metadata comes from a local file that the provider reloads on
        // the shared timer.
        AbstractMetadataProvider metadataProvider = new FilesystemMetadataProvider(backgroundTaskTimer, new File(samlProperties.getIdpMetadataFilePath()));
        metadataProvider.setParserPool(parserPool);

        ExtendedMetadataDelegate extendedMetadataDelegate =
                new ExtendedMetadataDelegate(metadataProvider, extendedMetadata());
        // With the trust check off, the file's metadata is accepted without verifying any
        // signature on it.
        extendedMetadataDelegate.setMetadataTrustCheck(false);

        return extendedMetadataDelegate;
    }

    @Bean
    @Qualifier("metadata")
    CachingMetadataManager metadata(ExtendedMetadataDelegate idpMetadata)
            throws MetadataProviderException {
        List<MetadataProvider> providers = new ArrayList<>();

        providers.add(idpMetadata);

        // Only the identity provider's file is registered here; the metadata generator filter adds
        // this service provider's own entity at runtime.
        return new CachingMetadataManager(providers);
    }

    @Bean
    VelocityEngine velocityEngine() {
        return VelocityFactory.getEngine();
    }

    /**
     * Spring calls initialize after creating the pool, so the bindings and the metadata provider
     * receive a pool that is ready to use.
     */
    @Bean(initMethod = "initialize")
    StaticBasicParserPool parserPool() {
        return new StaticBasicParserPool();
    }

    @Bean
    ParserPoolHolder parserPoolHolder() {
        // Gives static access to the parser pool bean for SAML library code that is not wired to
        // it.
        return new ParserPoolHolder();
    }

    @Bean
    HTTPPostBinding httpPostBinding() {
        // Velocity renders the auto-submitting form through which a message is sent with HTTP
        // POST.
        return new HTTPPostBinding(parserPool(), velocityEngine());
    }

    @Bean
    HTTPRedirectDeflateBinding httpRedirectDeflateBinding() {
        return new HTTPRedirectDeflateBinding(parserPool());
    }

    @Bean
    SAMLProcessorImpl processor() {
        List<SAMLBinding> bindings = new ArrayList<>();
        // Both the redirect and POST bindings are registered, so messages can be sent and received
        // in either way.
        bindings.add(httpRedirectDeflateBinding());
        bindings.add(httpPostBinding());

        return new SAMLProcessorImpl(bindings);
    }
}

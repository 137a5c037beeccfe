/*
 * Wires license verification for Spring. A KeyProvider and the default key location feed a
 * PublicKeyProvider, which, together with one SHA256withRSA Signature bean, builds the
 * PublicKeyLicenseVerifier that is exposed as LicenseVerifier.
 */
package io.oblevik.core.license.infrastructure.keys;

import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

import org.springframework.context.annotation.Bean;

public class LicenseKeysConfiguration {

    @Bean
    PublicKeyDefinition defaultPublicKeyDefinition() {
        return new DefaultPublicKeyDefinition();
    }

    @Bean
    PublicKeyProvider publicKeyProvider(KeyProvider keyProvider, PublicKeyDefinition publicKeyDefinition) {
        return new PublicKeyProvider(keyProvider, publicKeyDefinition);
    }

    @Bean
    LicenseVerifier pkiLicenseVerifierAdapter(PublicKeyProvider publicKeyProvider, Signature signature) {
        return new PublicKeyLicenseVerifier(signature, publicKeyProvider);
    }

    /**
     * Signature is stateful, and this single instance is injected into the verifier, so every
     * verify call reuses it and re-initialises it.
     */
    @Bean
    Signature signature() {
        try {
            return Signature.getInstance(Algorithms.SIGNATURE_ALGORITHM, Algorithms.SECURITY_ALGORITHM_PROVIDER);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new OblevikRuntimeException("could not create signature with SHA256withRSAalgorithm from provider SunRsaSign", e);
        }
    }

    @Bean
    KeyProvider keyProvider() {
        return new KeyProvider();
    }
}

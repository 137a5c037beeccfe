/*
 * Resolves the public key on every call by passing the definition's path to KeyProvider, so
 * nothing is cached between calls.
 */
package io.oblevik.core.license.infrastructure.keys;

import java.security.PublicKey;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PublicKeyProvider {

    private final KeyProvider keyProvider;
    private final PublicKeyDefinition publicKeyDefinition;

    public PublicKey get() {
        return keyProvider.getPublicKey(publicKeyDefinition.getPublicKeyPath());
    }
}

/*
 * Abstracts where the verification public key is loaded from, as a resource or file path.
 */
package io.oblevik.core.license.infrastructure.keys;

public interface PublicKeyDefinition {
    String getPublicKeyPath();
}

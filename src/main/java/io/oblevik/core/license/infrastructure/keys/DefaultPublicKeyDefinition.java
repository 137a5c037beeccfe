/*
 * Supplies the public key location by returning the resource path of DefaultKey.PUBLIC.
 */
package io.oblevik.core.license.infrastructure.keys;

import io.oblevik.core.license.apps.DefaultKey;

public class DefaultPublicKeyDefinition implements PublicKeyDefinition {

    @Override
    public String getPublicKeyPath() {
        return DefaultKey.PUBLIC.getResourcePath();
    }
}

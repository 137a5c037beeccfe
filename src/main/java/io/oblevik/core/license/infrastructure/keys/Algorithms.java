/*
 * Holds the JCA algorithm and provider names that key loading, signature creation and verification
 * share, so that all of them agree on RSA with SHA-256 from SunRsaSign.
 */
package io.oblevik.core.license.infrastructure.keys;

public class Algorithms {

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    public static final String SECURITY_ALGORITHM_PROVIDER = "SunRsaSign";
    public static final String KEY_ALGORITHM = "RSA";
    public static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
    public static final String SECURE_RANDOM_ALGORITHM_PROVIDER = "SUN";

    /**
     * Throwing here blocks instantiation even through reflection, so only the static constants are
     * used.
     */
    private Algorithms() {
        throw new UnsupportedOperationException("util class");
    }
}

/*
 * Builds the one password encoder that the security configuration uses. It is a delegating encoder
 * over an immutable two-entry map of encoder ids, shared as static state.
 */
package pl.dormezo.hyperon.configuration;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Creates a delegating password encoder that encodes with bcrypt
 * and matches hashes without an encoder prefix with the legacy MD5 encoder.
 */
/* package */ final class HyperonPasswordEncoderFactories {

    private static final String DEFAULT_ENCODING = "bcrypt";
    private static final String MD_5 = "MD5";
    /**
     * One shared instance serves as both a map entry and the fallback for matching, so MD5 hashes
     * with or without the {MD5} prefix are checked the same way.
     */
    private static final MessageDigestPasswordEncoder LEGACY_ENCODER = new MessageDigestPasswordEncoder(MD_5);
    private static final Map<String, PasswordEncoder> AVAILABLE_ENCODERS =
            ImmutableMap.of(
                    DEFAULT_ENCODING, new BCryptPasswordEncoder(),
                    MD_5, LEGACY_ENCODER
            );

    /**
     * Throws on any instantiation, even through reflection; callers use the static method.
     */
    private HyperonPasswordEncoderFactories() {
        throw new UnsupportedOperationException("Factory class");
    }

    static PasswordEncoder createDelegatingPasswordEncoder() {
        // New passwords are encoded with bcrypt and stored with a {bcrypt} prefix.
        DelegatingPasswordEncoder delegatingPasswordEncoder = new DelegatingPasswordEncoder(DEFAULT_ENCODING, AVAILABLE_ENCODERS);
        // Without this, a stored hash with no {id} prefix fails to match with an exception; with
        // it, such a hash is checked as MD5.
        delegatingPasswordEncoder.setDefaultPasswordEncoderForMatches(LEGACY_ENCODER);
        return delegatingPasswordEncoder;
    }

}

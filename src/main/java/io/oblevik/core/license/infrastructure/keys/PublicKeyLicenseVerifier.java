/*
 * Checks a SignedLicense's RSA signature against the public key that PublicKeyProvider returns.
 * The signed data is not the license text itself but the MD5 hash string that HashUtils produces
 * from license.getString(), converted to bytes. The issuer must have signed that same string for
 * verification to succeed.
 */
package io.oblevik.core.license.infrastructure.keys;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.utils.hash.DigestAlgorithm;
import io.oblevik.runtime.utils.hash.HashUtils;

import javax.validation.constraints.NotNull;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class PublicKeyLicenseVerifier implements LicenseVerifier {

    private final Signature signature;
    private final PublicKeyProvider publicKeyProvider;

    @Override
    public boolean verify(@NotNull SignedLicense license) {
        // The key is fetched on each call, so a missing key surfaces as OblevikRuntimeException
        // from KeyProvider before any signature work.
        PublicKey publicKey = publicKeyProvider.get();
        try {
            return doVerify(license, publicKey);
        } catch (SignatureException | InvalidKeyException e) {
            throw new OblevikRuntimeException("signature error with publicKey: " + publicKey, e);
        }
    }

    private boolean doVerify(SignedLicense license, PublicKey publicKey) throws SignatureException, InvalidKeyException {
        String objectHash = HashUtils.hashText(DigestAlgorithm.MD5, license.getString());
        log.trace("hash for object {} is:{}", license, objectHash);
        // initVerify resets the shared Signature, so initVerify, update and verify must run in
        // this order on the same instance.
        signature.initVerify(publicKey);
        signature.update(objectHash.getBytes());
        // A mismatching signature gives false, while a badly encoded signature throws
        // SignatureException, which verify wraps.
        return signature.verify(license.getSignature());
    }
}

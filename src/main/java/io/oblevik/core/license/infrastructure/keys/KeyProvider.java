/*
 * Loads RSA keys by first treating the given path as a classpath resource and, when no such
 * resource exists, as a file-system path. Both routes end in a SunRsaSign KeyFactory, which parses
 * private keys as PKCS#8 bytes and public keys as X.509 bytes. A missing resource or an unreadable
 * file yields null so that the next lookup can run. Only the combined getPrivateKey and
 * getPublicKey methods turn a total miss into OblevikRuntimeException, while malformed key bytes
 * throw at once from either route.
 */
package io.oblevik.core.license.infrastructure.keys;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KeyProvider {

    /**
     * The resource lookup wins: if the same path names both a classpath resource and a file, the
     * file is never read.
     */
    public PrivateKey getPrivateKey(String path) {
        log.trace("trying to get private key from resource path:{}", path);
        PrivateKey privateKey = getPrivateKeyFromResources(path);
        if (privateKey == null) {
            log.trace("trying to get private key from path:{}", path);
            privateKey = getPrivateKeyFromPath(path);
        }
        if (privateKey != null) {
            return privateKey;
        }
        // Reached only when both the resource lookup and the file lookup returned null.
        throw new OblevikRuntimeException("could not find private key in given path:" + path);
    }

    public PrivateKey getPrivateKeyFromResources(String resourcePath) {
        log.trace("getting privateKey from resource path:{}", resourcePath);
        // The path is resolved relative to the classpath root, and a missing resource gives null
        // rather than an exception.
        URL resource = getClass().getClassLoader().getResource(resourcePath);
        if (resource != null) {
            return getPrivateKey(resource);
        }
        return null;
    }

    public PrivateKey getPrivateKeyFromPath(String privateKeyPath) {
        log.trace("getting privateKey from path:{}", privateKeyPath);
        try {
            // Reads the whole file into memory; a missing or unreadable file is logged and mapped
            // to null, but parsing errors from createPrivateKey still propagate as exceptions.
            return createPrivateKey(Files.readAllBytes(Paths.get(privateKeyPath)));
        } catch (IOException e) {
            log.error("Could not get private key from path:{}, errorMessage:{}", privateKeyPath, e.getMessage());
            return null;
        }
    }

    private PrivateKey getPrivateKey(URL url) {
        return createPrivateKey(toByteArray(url));
    }

    /**
     * Expects unencrypted PKCS#8 DER bytes rather than PEM text, and obtains a fresh KeyFactory on
     * each call.
     */
    private PrivateKey createPrivateKey(byte[] privateKeyBytes) {
        try {
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(Algorithms.KEY_ALGORITHM, Algorithms.SECURITY_ALGORITHM_PROVIDER);
            return keyFactory.generatePrivate(privKeySpec);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
            throw new OblevikRuntimeException("could not create private key", e);
        }
    }

    /**
     * Uses the same resource-then-file order as getPrivateKey; PublicKeyProvider calls this on
     * every get(), so the key is re-read and re-parsed each time.
     */
    public PublicKey getPublicKey(String path) {
        log.trace("trying to get public key from resource path:{}", path);
        PublicKey publicKey = getPublicKeyFromResources(path);
        if (publicKey == null) {
            log.trace("trying to get public key from path:{}", path);
            publicKey = getPublicKeyFromPath(path);
        }
        if (publicKey != null) {
            return publicKey;
        }
        throw new OblevikRuntimeException("could not find public key in given path:" + path);
    }

    /**
     * Null on I/O failure lets getPublicKey report the combined miss.
     */
    public PublicKey getPublicKeyFromPath(String publicKeyPath) {
        log.trace("getting publicKey from {}", publicKeyPath);
        try {
            return createPublicKey(Files.readAllBytes(Paths.get(publicKeyPath)));
        } catch (IOException e) {
            log.error("Could not get public key from path:{}, errorMessage:{}", publicKeyPath, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the resource is absent and throws when it is unreadable or malformed,
     * matching getPrivateKeyFromResources.
     */
    public PublicKey getPublicKeyFromResources(String resourcePath) {
        log.trace("getting publicKey from {}", resourcePath);
        URL resource = getClass().getClassLoader().getResource(resourcePath);
        if (resource != null) {
            byte[] publicKeyBytes = toByteArray(resource);
            return createPublicKey(publicKeyBytes);
        }
        return null;
    }

    private PublicKey createPublicKey(byte[] publicKeyBytes) {
        try {
            // X.509 SubjectPublicKeyInfo DER bytes are expected, which is the format
            // PublicKey.getEncoded() produces for RSA keys.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(Algorithms.KEY_ALGORITHM, Algorithms.SECURITY_ALGORITHM_PROVIDER);
            return keyFactory.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
            throw new OblevikRuntimeException("could not create public key", e);
        }
    }

    private byte[] toByteArray(URL resource) {
        if (resource == null) {
            return null;
        }
        try (InputStream stream = resource.openStream();
             ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Copies at most 2048 bytes per read until read returns -1, and line holds a byte
            // count; a 3000-byte key might arrive as 2048 bytes and then 952.
            byte[] buffer = new byte[2048];
            int line;
            while ((line = stream.read(buffer)) != -1)
                os.write(buffer, 0, line);
            os.flush();
            return os.toByteArray();
        } catch (IOException e) {
            // Unlike the file-path methods, an I/O failure here throws instead of returning null,
            // so a resource that exists but cannot be read stops the lookup before the file path
            // is tried.
            log.error("Could not convert resource:{} to byte array", resource, e);
            throw new OblevikRuntimeException("resource to byte array error", e);
        }
    }
}

/*
 * Hashes text with SHA-1 into lowercase hex. The input is either one string or an array of trimmed
 * cells joined by SEPARATOR. Each thread gets its own MessageDigest from a ThreadLocal, because a
 * digest keeps state between calls. A caller-supplied digest is reset before use, so earlier input
 * does not leak into the hash.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class Sha1Encryption {

    public static final char SEPARATOR = '\u001d';
    private static final ThreadLocal<MessageDigest> pool = ThreadLocal.withInitial(Sha1Encryption::getSha1Algorithm);

    private Sha1Encryption() {
        throw new UnsupportedOperationException();
    }

    public static String encrypt(String[] textTable, MessageDigest digest) {
        StringBuilder text = new StringBuilder();

        // Trailing null or blank cells are dropped, so {a, b, ""} hashes the same as {a, b}. Inner
        // null cells add nothing but keep their separator. When every cell is blank, the empty
        // string is hashed.
        int lastIndex = lastNotBlankCellIndex(textTable);

        for (int i = 0; i <= lastIndex; i++) {
            if (i > 0) {
                text.append(SEPARATOR);
            }
            String cell = textTable[i];
            if (cell != null) {
                text.append(cell.trim());
            }
        }

        return encrypt(text.toString(), digest);
    }

    public static String encrypt(String[] textTable) {
        return encrypt(textTable, pool.get());
    }

    /**
     * Alias for the single-string encrypt using the thread's digest.
     */
    public static String encode(String text) {
        return encrypt(text);
    }

    public static String encrypt(String text, MessageDigest digest) {
        // Resetting discards bytes a caller may have fed to the same digest, for example one
        // obtained from getMessageDigest, so the hash covers only this text.
        digest.reset();
        digest.update(text.getBytes(StandardCharsets.UTF_8));

        return byteToHex(digest.digest());
    }

    public static String encrypt(String text) {
        return encrypt(text, pool.get());
    }

    public static MessageDigest getMessageDigest() {
        return pool.get();
    }

    private static String byteToHex(final byte[] hash) {
        return Hex.encodeHexString(hash);
    }

    private static MessageDigest getSha1Algorithm() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new OblevikRuntimeException("failed to obtain SHA-1 algorithm", e);
        }
    }

    private static int lastNotBlankCellIndex(String[] textTable) {
        int i;
        // Walks back from the end. Returns -1 for an empty array or when every cell is blank.
        for (i = textTable.length - 1; i >= 0 && StringUtils.isBlank(textTable[i]); i--)
            ;

        return i;
    }
}

/*
 * One static helper digests a byte array with the MessageDigest found for the given algorithm
 * name; an unknown name throws NoSuchAlgorithmException instead of returning.
 */
package ir.melbevex.vlm.vlm.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    /**
     * The digest of data under the named algorithm, such as "SHA-256".
     */
    public static byte[] generateHash(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}

/*
 * Static helpers that turn bytes into plain Base64, line-wrapped MIME Base64 or lowercase hex
 * text, and turn MIME Base64 text back into bytes.
 */
package ir.melbevex.vlm.vlm.pki;

import java.util.Base64;
import java.util.Locale;

/**
 * Base64 and hex conversions used by Tee when it signs and builds CSRs.
 */
public class Common {

    public static String convertByteArrayToBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * MIME Base64, wrapped at 76 characters with CRLF; callers strip the line breaks.
     */
    public static String convertToBase64(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    public static byte[] convertFromBase64(String data) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as the CRLF breaks,
        // so it reads wrapped and unwrapped text alike.
        return Base64.getMimeDecoder().decode(data);
    }

    /**
     * Each byte becomes two lowercase hex digits.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so -1 gives ff rather than a sign.
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}

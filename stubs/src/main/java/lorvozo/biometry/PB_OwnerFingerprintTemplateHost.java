/*
 * Stand-in for the chip's fingerprint library behind the natives FP_verify and FP_enroll of
 * lorvozo.biometry.PB_OwnerFingerprintTemplate. The matcher is a plain byte comparison, enough
 * for the stand-in: the value of the candidate (biometric data template 7F2E) against the value
 * of the enrolled finger container (EF), each after its tag and BER length. A match scores
 * 0x7FFF, anything else 0. FP_enroll takes the configuration container and keeps nothing.
 */
package lorvozo.biometry;

import java.util.Arrays;

public final class PB_OwnerFingerprintTemplateHost {
    private PB_OwnerFingerprintTemplateHost() {
    }

    /** The value of the TLV at b[0..len) with a tag of tagLen bytes, or null. */
    private static byte[] value(byte[] b, int tagLen, int len) {
        if (len < tagLen + 1) {
            return null;
        }
        int i = tagLen;
        int l = b[i] & 0xFF;
        i++;
        if (l == 0x81 || l == 0x82) {
            int n = l - 0x80;
            l = 0;
            for (int k = 0; k < n && i < len; k++) {
                l = (l << 8) | (b[i++] & 0xFF);
            }
        }
        return i + l > len ? null : Arrays.copyOfRange(b, i, i + l);
    }

    /** (candidate, candidate length, enrolled container, its length, result): the score. */
    public static short FP_verify(byte[] template, short templateLength, byte[] container,
            short containerLength, byte[] result) {
        result[0] = 0;
        byte[] candidate = value(template, 2, templateLength);
        byte[] enrolled = value(container, 1, containerLength);
        return candidate != null && Arrays.equals(candidate, enrolled) ? (short) 0x7FFF : 0;
    }

    /** (configuration container, length): accepted, nothing to keep. */
    public static short FP_enroll(byte[] template, short templateLength) {
        return 0;
    }
}

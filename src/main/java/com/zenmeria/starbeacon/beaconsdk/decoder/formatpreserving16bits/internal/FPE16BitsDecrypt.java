package com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Format-preserving encryption of beacon ids: NIST SP 800-38G FF1 with AES-128, radix 2, an
 * empty tweak, over the low 16 (or, for the 24-bit decoder, 24) bits of a value.
 */
public class FPE16BitsDecrypt {
    private static final int ROUNDS = 10;

    /**
     * Reads hex digit pairs into out, at most out.length bytes, stopping at the first pair that is
     * not hex (the rest of out is left as it is).
     *
     * @return the number of bytes written
     */
    public static int hex2bin(String hex, byte[] out) {
        int n = 0;
        for (int i = 0; hex != null && i + 1 < hex.length() && n < out.length; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0)
                break;
            out[n++] = (byte) ((hi << 4) | lo);
        }
        return n;
    }

    public static int decrypt(byte[] key, int value) {
        return ff1(key, value, 16, false);
    }

    public static int encrypt(byte[] key, int value) {
        return ff1(key, value, 16, true);
    }

    /**
     * FF1 over the n-bit numeral string of value (most significant bit first).
     */
    public static int ff1(byte[] key, int value, int n, boolean encrypt) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            int u = n / 2, v = n - u;
            int b = (v + 7) / 8;
            int d = 4 * ((b + 3) / 4) + 4;
            int a = value >>> v & ((1 << u) - 1);
            int bb = value & ((1 << v) - 1);

            // P = [1][2][1][radix]^3 [10][u mod 256] [n]^4 [t]^4, tweak length t = 0
            byte[] p = {1, 2, 1, 0, 0, 2, 10, (byte) u, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n, 0, 0, 0, 0};
            byte[] pMac = aes.doFinal(p);

            for (int r = 0; r < ROUNDS; r++) {
                int i = encrypt ? r : ROUNDS - 1 - r;
                int m = i % 2 == 0 ? u : v;
                // Q = [0]^((-t-b-1) mod 16) [i] [NUM(B) or NUM(A)]^b, one block here
                byte[] q = new byte[16];
                q[15 - b] = (byte) i;
                int num = encrypt ? bb : a;
                for (int k = 0; k < b; k++) {
                    q[15 - k] = (byte) (num >>> (8 * k));
                }
                // R = PRF(P || Q): CBC-MAC of the two blocks
                for (int k = 0; k < 16; k++) {
                    q[k] ^= pMac[k];
                }
                byte[] rBlock = aes.doFinal(q);
                // y = NUM(S), S the first d (<= 16) bytes of R; only y mod 2^m is needed
                long y = 0;
                for (int k = d - 8; k < d; k++) {
                    y = (y << 8) | (rBlock[k] & 0xFF);
                }
                int mask = (1 << m) - 1;
                int ym = (int) (y & mask);
                if (encrypt) {
                    int c = (a + ym) & mask;
                    a = bb;
                    bb = c;
                } else {
                    int c = (bb - ym) & mask;
                    bb = a;
                    a = c;
                }
            }
            return (a << v) | bb;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

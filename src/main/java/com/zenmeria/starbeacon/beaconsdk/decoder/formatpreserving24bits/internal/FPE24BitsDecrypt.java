package com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits.internal;

import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal.FPE16BitsDecrypt;

/**
 * FF1 (AES-128, radix 2) over 24 bits: the 16-bit major followed by the low byte of the minor.
 */
public class FPE24BitsDecrypt {

    public static int hex2bin(String hex, byte[] out) {
        return FPE16BitsDecrypt.hex2bin(hex, out);
    }

    public static int decrypt(byte[] key, int value) {
        return FPE16BitsDecrypt.ff1(key, value, 24, false);
    }

    public static int encrypt(byte[] key, int value) {
        return FPE16BitsDecrypt.ff1(key, value, 24, true);
    }
}

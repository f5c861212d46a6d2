/*
 * Checks the format-preserving FF1 ciphers in FPE24BitsDecrypt and FPE16BitsDecrypt. The 24-bit
 * encrypt must match BouncyCastle's FPEFF1Engine run over 24 binary numerals, and both widths must
 * decrypt back to their input. The constructor fills the shared key with FPE16BitsDecrypt.hex2bin,
 * so JUnit refills it for each test method.
 */
package com.zenmeria.starbeacon.beaconsdk.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal.FPE16BitsDecrypt;
import com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits.internal.FPE24BitsDecrypt;

import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class FF1Test {
    private final byte[] key = new byte[16];

    public FF1Test() {
        FPE16BitsDecrypt.hex2bin("2B7E151628AED2A6ABF7158809CF4F3C", key);
    }

    /** BouncyCastle's FF1, radix 2, empty tweak, over the 24 numerals of value. */
    private int bouncyCastleEncrypt(int value) {
        FPEFF1Engine engine = new FPEFF1Engine();
        engine.init(true, new FPEParameters(new KeyParameter(key), 2, new byte[0]));
        byte[] in = new byte[24], out = new byte[24];
        for (int i = 0; i < 24; i++) {
            // Splits value into bits, most significant first. For value 5 the last three entries
            // are 1, 0, 1, and any bits above bit 23 are dropped.
            in[i] = (byte) (value >>> (23 - i) & 1);
        }
        engine.processBlock(in, 0, 24, out, 0);
        int result = 0;
        // At radix 2 every output numeral is 0 or 1, so shifting them back in the same order gives
        // an int from 0 to 0xFFFFFF.
        for (byte bit : out) {
            result = result << 1 | bit;
        }
        return result;
    }

    @Test
    public void ff1Over24BitsAgreesWithBouncyCastleAndDecrypts() {
        // Covers both ends of the 24-bit range, a lone top bit, and values at and above the 16-bit
        // limit.
        for (int value : new int[]{0, 1, 0xABCDEF, 0x800000, 0xFFFFFF, 65535, 123456}) {
            int encrypted = bouncyCastleEncrypt(value);
            assertEquals(encrypted, FPE24BitsDecrypt.encrypt(key, value));
            assertEquals(value, FPE24BitsDecrypt.decrypt(key, encrypted));
        }
    }

    @Test
    public void ff1Over16BitsRoundTripsEveryValue() {
        for (int value = 0; value < 65536; value++) {
            int encrypted = FPE16BitsDecrypt.encrypt(key, value);
            // With the round trip below, this makes encrypt a one-to-one map of 0 to 65535 onto
            // itself.
            assertEquals(encrypted, encrypted & 0xFFFF);
            assertEquals(value, FPE16BitsDecrypt.decrypt(key, encrypted));
        }
    }

    @Test
    public void hex2binStopsAtThePlaceholderKeyInsteadOfThrowing() {
        byte[] out = new byte[16];
        // The string is not hex; the call must return 0 rather than throw, and out must stay all
        // zeros.
        assertEquals(0, FPE16BitsDecrypt.hex2bin("YOUR_FPE_DECODER_KEY", out));
        assertArrayEquals(new byte[16], out);
    }
}

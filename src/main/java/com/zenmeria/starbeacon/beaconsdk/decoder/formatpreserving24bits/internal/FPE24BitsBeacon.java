package com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving24bits.internal;

import com.zenmeria.starbeacon.beaconsdk.Beacon;

/**
 * A beacon whose major and low minor byte together carry the FF1-encrypted 24-bit UID.
 */
public class FPE24BitsBeacon implements Beacon {
    private final long uid;

    public FPE24BitsBeacon(org.altbeacon.beacon.Beacon raw, byte[] key) {
        int value = (raw.getId2().toInt() << 8) | (raw.getId3().toInt() & 0xFF);
        this.uid = FPE24BitsDecrypt.decrypt(key, value);
    }

    @Override
    public long getUID() {
        return uid;
    }
}

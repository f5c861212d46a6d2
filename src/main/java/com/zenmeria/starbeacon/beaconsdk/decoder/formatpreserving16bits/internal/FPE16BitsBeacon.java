package com.zenmeria.starbeacon.beaconsdk.decoder.formatpreserving16bits.internal;

import com.zenmeria.starbeacon.beaconsdk.Beacon;

/**
 * A beacon whose 16-bit major is the FF1-encrypted UID.
 */
public class FPE16BitsBeacon implements Beacon {
    private final long uid;

    public FPE16BitsBeacon(org.altbeacon.beacon.Beacon raw, byte[] key) {
        this.uid = FPE16BitsDecrypt.decrypt(key, raw.getId2().toInt());
    }

    @Override
    public long getUID() {
        return uid;
    }
}

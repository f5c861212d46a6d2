package com.zenmeria.starbeacon.beaconsdk;

/**
 * A decoded beacon: the identity (UID) recovered from its encrypted advertisement.
 */
public interface Beacon {
    long getUID();
}

package com.fensara.mapsdk.beacon;

/**
 * Why a BeaconScanner cannot scan. The codes are those PMPLocationManagerError.fromInt maps.
 */
public enum BeaconError {
    BLE_NOT_SUPPORTED(0),
    BLE_NOT_FOUND(1),
    UUID_IS_EMPTY(2),
    BLUETOOTH_POWER_OFF(3),
    LOCATION_PERMISSION_DENIED(6);

    private final int code;

    BeaconError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

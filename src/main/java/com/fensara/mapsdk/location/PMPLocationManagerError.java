package com.fensara.mapsdk.location;

/**
 PMPLocation Manager Error
 */
public enum PMPLocationManagerError {
    /**
     Unknown Error

     Value -1
     */
    UNKNOWN(-1),
    /**
     Device does not support Bluetooth low energy

     Value 0X00
     */
    BLE_NOT_SUPPORTED(0),
    /**
     Bluetooth not found on the device

     Value 0x01
     */
    BLE_NOT_FOUND(1),
    /**
     Bluetooth UUID for proximity detection is empty

     Value 0x02
     */
    BLE_UUID_IS_EMPTY(2),
    /**
     Bluetooth power is turned off

     Value 0x03
     */
    BLUETOOTH_POWER_OFF(3),
    /**
     Bluetooth power is turned on

     Value 0x04
     */
    BLUETOOTH_POWER_ON(4),
    /**
     Ranging not start

     Value 0x05
     */
    RANGING_NOT_START(5),
    /**
     *  Location service is not turned on
     */
    LocationPermissionDenied(6);
    /**
     * Numeric code of the error, matched by fromInt.
     */
    private final int value;

    private PMPLocationManagerError(final int newValue) {
        value = newValue;
    }

    /**
     * Linear search over all values. Any code without a constant, such as 7, gives null, so
     * callers must check before use.
     */
    public static PMPLocationManagerError fromInt(final int n) {
        for (final PMPLocationManagerError status : PMPLocationManagerError.values()) {
            if (status.getValue() == n)
                return status;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}

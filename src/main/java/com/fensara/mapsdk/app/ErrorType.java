package com.fensara.mapsdk.app;

/**
 * What the map screen's error header reports: the first failing device check (Bluetooth, location
 * services, network) or no GPS signal; None hides the header.
 */
public enum ErrorType {
    None, BluetoothDisabled, NetworkConnection, LocationServiceDisabled, NoGPSSignal
}

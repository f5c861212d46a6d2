package com.fensara.mapsdk.location;

/**
 * Kind of a beacon, as the CMS device type id. The declaration order is the value, because
 * PMPLocationManager indexes values() by it; Push is 2, the type PMPIndoorLocationManager gives
 * the zonal push UUIDs.
 */
public enum PMPBeaconType {
    Unknown,
    Positioning,
    Push,
    LiftInside,
    ShuttleBusInside,
    Entry,
    EntryIndoor,
    POI;

    public int getValue() {
        return ordinal();
    }
}

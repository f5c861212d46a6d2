package com.zenmeria.pmpmap;

/**
 * Map module handle and its callback type, which PMPMapFragment keeps fields of; the fragment
 * calls no member of either.
 */
public class MapModule {
    public interface Callback {
    }
}

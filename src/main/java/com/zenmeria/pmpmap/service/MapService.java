package com.zenmeria.pmpmap.service;

/**
 * Map service handle that PMPMapFragment keeps a field of; the fragment itself never calls it, so
 * it carries no members.
 */
public class MapService {
}

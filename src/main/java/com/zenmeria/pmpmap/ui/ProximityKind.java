package com.zenmeria.pmpmap.ui;

/**
 * Kinds of entries queued in ProximityView: a shop promotion, a flight message promotion, an
 * external notification, or a plain gate message.
 */
public enum ProximityKind {
    Shop, Message, External, Gate
}

package com.fensara.mapsdk.external;

import java.io.Serializable;

/**
 * A host message for the map's message view, sent in a "BROADCAST_NOTIFICATION_ACTION" broadcast
 * under the extra "NOTIFICATION_KEY".
 */
public class PMPNotification implements Serializable {
    private final String title;
    private final String message;

    public PMPNotification(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}

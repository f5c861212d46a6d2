/*
 * Carries one proximity promotion in final fields set once by the constructor. Each text or link
 * is kept per language id, so a reader picks the current language's entry, e.g.
 * getTitles().get(PMPMapSDK.getLangID()).
 */
package com.fensara.mapsdk.external;

import java.util.Map;

/**
 * A proximity promotion handed to PromotionCallback.onPromotionDetected. The maps are keyed by the
 * SDK's language id (1 to 5, as PMPMapSDK.getLangID).
 */
public class ProximityMessage {
    private final String id;
    /**
     * A language with no entry gives null from get, so callers need a fallback.
     */
    private final Map<Integer, String> actionUrls;
    private final Map<Integer, String> titles;
    private final Map<Integer, String> messages;
    private final Map<Integer, String> details;
    private final String engImg;
    private final boolean alwaysPopUp;

    /**
     * The maps are stored as passed, not copied, so later changes the caller makes to them show
     * through the getters.
     */
    public ProximityMessage(String id, Map<Integer, String> actionUrls, Map<Integer, String> titles,
                            Map<Integer, String> messages, Map<Integer, String> details, String engImg,
                            boolean alwaysPopUp) {
        this.id = id;
        this.actionUrls = actionUrls;
        this.titles = titles;
        this.messages = messages;
        this.details = details;
        this.engImg = engImg;
        this.alwaysPopUp = alwaysPopUp;
    }

    public String getId() { return id; }
    public Map<Integer, String> getActionUrls() { return actionUrls; }
    public Map<Integer, String> getTitles() { return titles; }
    public Map<Integer, String> getMessages() { return messages; }
    public Map<Integer, String> getDetails() { return details; }
    public String getEngImg() { return engImg; }
    public boolean isAlwaysPopUp() { return alwaysPopUp; }
}

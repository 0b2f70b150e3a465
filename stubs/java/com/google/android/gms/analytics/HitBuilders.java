/*
 * Each builder puts its fields into one string map, and build() adds a "type" entry and returns
 * that same map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: collects the given fields into the map that
 * Tracker.send logs, does nothing else.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            mHit.put("dimension" + index, dimension);
            return this;
        }

        public ScreenViewBuilder setNewSession() {
            mHit.put("session", "start");
            return this;
        }

        public Map<String, String> build() {
            mHit.put("type", "screenview");
            return mHit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            mHit.put("type", "event");
            return mHit;
        }
    }
}

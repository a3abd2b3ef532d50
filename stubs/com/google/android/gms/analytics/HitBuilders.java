// Stand-in for Google Analytics (not served here): records nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class EventBuilder {

        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setValue(long value) {
            return this;
        }

        /**
         * Returns an empty map, dropping the category, action and value that the library's builder
         * puts in the hit.
         */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}

// Stand-in for Alibaba's mobile analytics SDK (not served by any registry): builds a custom event.
package com.alibaba.sdk.android.man;

import java.util.HashMap;
import java.util.Map;

public class MANHitBuilders {

    public static class MANCustomHitBuilder {
        private final Map<String, String> event = new HashMap<String, String>();

        public MANCustomHitBuilder(String eventLabel) {
            event.put("label", eventLabel);
        }

        public MANCustomHitBuilder setProperties(Map<String, String> properties) {
            event.putAll(properties);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(event);
        }
    }
}

/*
 * Defines the sink for analytics events and the EventData they carry: a flat map keyed by short
 * strings, with the event name under "en". EventContext supplies one-letter codes for where an
 * event came from, such as "A" for an auction, which Auction puts under "c".
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface EventsSender {
    enum EventContext implements Proguard.Keep {
        PLACEMENT("P"),
        SHARED_AD_UNIT("S"),
        AD_NETWORK("N"),
        AUCTION("A");

        private final String shortId;

        private EventContext(String shortId) {
            this.shortId = shortId;
        }

        public String getShortId() {
            return shortId;
        }
    }

    class EventData {
        HashMap<String, Object> dictionary = new HashMap<>();

        public EventData(String eventName) {
            put("en", eventName);

        }

        public EventData(String eventName, Object... keyValuePairs) {
            put("en", eventName);
            // Pairs are added after the name, so a pair keyed "en" replaces it.
            dictionary.putAll(toMap(keyValuePairs));
        }

        boolean hasKey(String key) {
            return dictionary.containsKey(key);
        }

        @Override
        public String toString() {
            // Events named "E" show their exception keys, and all others show c, pn and ip. Any
            // Throwable, such as a ClassCastException from a non-String "en", yields a fixed text.
            try {
                String eventName = (String) dictionary.get("en");
                Logger.assertTrue(eventName != null);
                // A missing name returns an empty string instead of reaching eventName.equals.
                if (eventName == null) {
                    return "";
                }
                if (eventName.equals("E")) {
                    return "en=" + eventName + ",exk=" + dictionary.get("exk") + ",exmsg=" + dictionary.get("exmsg") + " dictionary=" + dictionary;
                } else {
                    return "en=" + eventName + ",c=" + dictionary.get("c") + ",pn=" + dictionary.get("pn") + ",ip=" + dictionary.get("ip") + " dictionary=" + dictionary;
                }
            } catch (Throwable t) {
                return "error parsing event";
            }
        }

        void put(String key, Object value) {
            dictionary.put(key, value);
        }

        /**
         * Reads the array as alternating keys and values, so ("c", "A", "at", x) becomes {c=A,
         * at=x}. Keys must be Strings or the cast throws ClassCastException. A repeated key is
         * checked by a logger assertion, and the later value is kept.
         */
        private static Map<String, Object> toMap(Object[] keyValuePairs) {
            // Covers an explicit null passed as the varargs array.
            if (keyValuePairs == null) {
                return new HashMap<>();
            }

            final int length = keyValuePairs.length;
            Logger.assertTrue(length % 2 == 0, "keyValuePairs must be even: " + Arrays.toString(keyValuePairs));
            HashMap<String, Object> map = new HashMap<>(length / 2);

            for (int i = 0; i < length; i+=2) {
                Logger.assertTrue(
                        map.put((String) keyValuePairs[i], keyValuePairs[i + 1]) == null,
                        "duplicate map values");
            }

            return map;
        }
    }

    void track(String eventName, String logicName, String exception);

    void send(EventData data);
}

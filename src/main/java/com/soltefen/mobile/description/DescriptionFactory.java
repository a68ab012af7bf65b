/*
 * Collects the fields of a debug event by name in a LinkedHashMap, so the described map keeps the
 * order in which each setter was first called. build() takes a snapshot, and each toMap() returns
 * a fresh copy, so later setter calls or edits to a returned map change nothing already built.
 * Unlike EventDescription, a null argument is stored as a null value rather than dropped.
 */
package com.soltefen.mobile.description;

import com.soltefen.mobile.description.model.ViewDescription;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the descriptions of debug events: category, message, data, level and attributes.
 */
public final class DescriptionFactory {

    private DescriptionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder setCategory(String category) {
            values.put("category", category);
            return this;
        }

        public Builder setMessage(String message) {
            values.put("message", message);
            return this;
        }

        public Builder setData(String data) {
            values.put("data", data);
            return this;
        }

        public Builder setLevel(int level) {
            values.put("level", level);
            return this;
        }

        /**
         * The attributes map itself is stored, not copied, so the snapshot made in build shares
         * it.
         */
        public Builder setAttributes(Map<String, Object> attributes) {
            values.put("attributes", attributes);
            return this;
        }

        public ViewDescription build() {
            final Map<String, Object> described = new LinkedHashMap<>(values);
            return new ViewDescription() {
                @Override
                public Map<String, Object> toMap() {
                    return new LinkedHashMap<>(described);
                }

                @Override
                public String toString() {
                    return "Debug" + described;
                }
            };
        }
    }
}

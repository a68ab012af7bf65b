package com.soltefen.mobile.description.model;

import java.util.Map;

/**
 * The description of an event that is sent as its data.
 */
public interface ViewDescription {

    /**
     * The described values by name.
     */
    Map<String, Object> toMap();
}

/*
 * Keeps one process-wide map from integer keys to ODisplay objects, built once in the static
 * initializer; every caller reads and changes that same map through INSTANCE.
 */
package com.ixvevel.mobile.plugins.displays;

import com.ixvevel.mobile.plugins.displays.ui.ODisplay;

import java.util.HashMap;

public final class ODisplayManager {

    public static final ODisplayManager INSTANCE;
    private static final HashMap<Integer, ODisplay> oDisplayInstances;

    /**
     * Returns the shared map itself, not a copy, so changes made by the caller are seen
     * everywhere.
     */
    public final HashMap<Integer, ODisplay> getODisplayInstances() {
        return oDisplayInstances;
    }

    private ODisplayManager() {
    }

    static {
        INSTANCE = new ODisplayManager();
        oDisplayInstances = new HashMap<>();
    }
}

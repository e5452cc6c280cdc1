package com.ixvevel.mobile.plugins.displays;

import com.ixvevel.mobile.plugins.displays.ui.ODisplay;

import java.util.HashMap;

/**
 * Process-wide holder created once in the static initializer; the map is shared by every caller
 * and is not synchronized.
 */
public final class ODisplayManager {

    public static final ODisplayManager INSTANCE;
    private static final HashMap<Integer, ODisplay> oDisplayInstances;

    public final HashMap<Integer, ODisplay> getODisplayInstances() {
        return this.oDisplayInstances;
    }

    private ODisplayManager() {
    }

    static {
        ODisplayManager instance = new ODisplayManager();
        INSTANCE = instance;
        oDisplayInstances = new HashMap<>();
    }
}

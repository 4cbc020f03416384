package com.caltania.cmod.core;

/**
 * A Wine version that containers can run.
 */
public final class WineInfo {
    /** The Wine build that the image filesystem carries. */
    public static final WineInfo MAIN_WINE_VERSION = new WineInfo("wine-9.2-x86_64");
    private final String identifier;

    private WineInfo(String identifier) {
        this.identifier = identifier;
    }

    public String identifier() {
        return identifier;
    }
}

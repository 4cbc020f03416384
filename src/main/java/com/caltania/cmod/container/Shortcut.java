package com.caltania.cmod.container;

import java.io.File;

/**
 * A .desktop file on a container's desktop.
 */
public final class Shortcut {
    public final Container container;
    public final File file;

    Shortcut(Container container, File file) {
        this.container = container;
        this.file = file;
    }
}

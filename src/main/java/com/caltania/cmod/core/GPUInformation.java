package com.caltania.cmod.core;

import android.content.Context;

import com.caltania.cmod.contents.AdrenotoolsManager;

import java.io.File;

public final class GPUInformation {
    private GPUInformation() {
    }

    /** A driver can be used once it is installed. */
    public static boolean isDriverSupported(String name, Context context) {
        return new File(AdrenotoolsManager.getDriverDir(context, name), "meta.json").isFile();
    }
}

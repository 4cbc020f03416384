package com.caltania.cmod;

import android.content.Context;

import com.caltania.cmod.container.Container;
import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.xenvironment.ImageFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs the image filesystem from the app's assets when it is not valid, and copies the
 * FrostLink runtime assets into the folder that drive F: maps to.
 */
public final class FrostLinkAssetInstaller {
    private static final String IMAGEFS_ASSET = "imagefs.txz";
    private static final String[] RUNTIME_ASSETS = {"frostlink-launcher.exe"};

    private FrostLinkAssetInstaller() {
    }

    public static void ensureInstalled(Context context) throws IOException {
        ImageFs imageFs = ImageFs.find(context);
        if (!imageFs.isValid()) {
            File rootDir = imageFs.getRootDir();
            rootDir.mkdirs();
            try (InputStream inputStream = context.getAssets().open(IMAGEFS_ASSET)) {
                FileUtils.extractTarXz(inputStream, rootDir);
            }
            if (!imageFs.isValid()) throw new IOException("The image filesystem archive has no version file.");
        }

        File runtimeDir = new File(Container.FROSTLINK_DRIVE_DIR, "FrostLink");
        if (!runtimeDir.isDirectory() && !runtimeDir.mkdirs()) {
            throw new IOException("Could not create " + runtimeDir);
        }
        for (String assetName : RUNTIME_ASSETS) {
            try (InputStream inputStream = context.getAssets().open("frostlink/" + assetName)) {
                FileUtils.copy(inputStream, new File(runtimeDir, assetName));
            }
        }
    }
}

package com.caltania.cmod.xenvironment;

import android.content.Context;

import java.io.File;

/**
 * The image filesystem under the app's files dir, which holds the containers' home folders.
 */
public final class ImageFs {
    /** The version file that the image filesystem's archive carries at its root. */
    public static final String VERSION_FILE = ".imagefs_version";
    private final File rootDir;

    private ImageFs(File rootDir) {
        this.rootDir = rootDir;
    }

    public static ImageFs find(Context context) {
        return new ImageFs(new File(context.getFilesDir(), "imagefs"));
    }

    public File getRootDir() {
        return rootDir;
    }

    public boolean isValid() {
        return new File(rootDir, VERSION_FILE).isFile();
    }
}

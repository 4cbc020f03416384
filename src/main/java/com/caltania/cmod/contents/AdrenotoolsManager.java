package com.caltania.cmod.contents;

import android.content.Context;

import com.caltania.cmod.core.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the graphics drivers that the app's assets hold (graphics_driver/NAME.zip, with its
 * meta.json) into one folder each.
 */
public class AdrenotoolsManager {
    private final Context context;

    public AdrenotoolsManager(Context context) {
        this.context = context;
    }

    public static File getDriverDir(Context context, String name) {
        return new File(context.getFilesDir(), "contents/adrenotools/" + name);
    }

    /** True once the driver is installed, also when it already was. */
    public boolean extractDriverFromResources(String name) {
        File driverDir = getDriverDir(context, name);
        File meta = new File(driverDir, "meta.json");
        if (meta.isFile()) return true;
        driverDir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("graphics_driver/" + name + ".zip"))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                File file = new File(driverDir, entry.getName());
                file.getParentFile().mkdirs();
                FileUtils.copy(zip, file);
            }
        } catch (IOException e) {
            return false;
        }
        return meta.isFile();
    }
}

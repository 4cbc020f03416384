package com.caltania.cmod.contentdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.Formatter;

import com.caltania.cmod.container.Container;

import java.io.File;

/**
 * Shows the storage that a container's folder takes: its drive C: and in all.
 */
public class StorageInfoDialog extends AlertDialog {
    public StorageInfoDialog(Activity activity, Container container) {
        super(activity);
        setTitle(container.getName());
        setMessage("Drive C: " + Formatter.formatFileSize(activity, sizeOf(new File(container.getRootDir(), ".wine/drive_c")))
                + "\nTotal: " + Formatter.formatFileSize(activity, sizeOf(container.getRootDir())));
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (OnClickListener) null);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += sizeOf(child);
        return size;
    }
}

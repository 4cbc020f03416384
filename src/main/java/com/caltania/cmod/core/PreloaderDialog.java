/*
 * Keeps at most one dialog open: show first closes any previous one, then opens a non-cancelable
 * dialog with a spinner. close does nothing when none is open.
 */
package com.caltania.cmod.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * A modal progress dialog with a message.
 */
public class PreloaderDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public PreloaderDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int messageRes) {
        close();
        dialog = new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setView(new ProgressBar(activity))
                .setCancelable(false)
                .show();
    }

    public void close() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}

package com.caltania.cmod.contentdialog;

import android.app.AlertDialog;
import android.content.Context;

public final class ContentDialog {
    private ContentDialog() {
    }

    /** Asks with the message; yes runs the action, no does nothing. */
    public static void confirm(Context context, int messageRes, Runnable action) {
        new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> action.run())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}

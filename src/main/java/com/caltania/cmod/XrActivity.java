// Stand-in for the display on a headset, like XServerDisplayActivity.
package com.caltania.cmod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;

public class XrActivity extends XServerDisplayActivity {
    public static boolean isEnabled(Context context) {
        return "Oculus".equals(Build.MANUFACTURER);
    }

    public static void openIntent(Activity activity, int containerId, String shortcutPath) {
        Intent intent = new Intent(activity, XrActivity.class);
        intent.putExtra("container_id", containerId);
        intent.putExtra("shortcut_path", shortcutPath);
        if (shortcutPath != null) intent.putExtra("shortcut_name", new File(shortcutPath).getName().replace(".desktop", ""));
        activity.startActivity(intent);
    }
}

package com.caltania.cmod;

import android.content.Context;
import android.content.pm.ShortcutManager;

import androidx.fragment.app.Fragment;

import com.caltania.cmod.container.Shortcut;

import java.util.Collections;

public class ShortcutsFragment extends Fragment {
    /** Disables the shortcut's pinned home-screen shortcut, whose id is the shortcut file's path. */
    public static void disableShortcutOnScreen(Context context, Shortcut shortcut) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.disableShortcuts(Collections.singletonList(shortcut.file.getPath()));
        }
    }
}

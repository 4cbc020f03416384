// Stand-in for the X server display: Wine, the X server, box64/FEX and the GPU are hosts that are
// not rebuilt here.
package com.caltania.cmod;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.caltania.cmod.container.Container;
import com.caltania.cmod.container.ContainerManager;
import com.caltania.cmod.core.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shows which container and which shortcut command, or its desktop, it was asked to run.
 */
public class XServerDisplayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int containerId = getIntent().getIntExtra("container_id", 0);
        Container container = new ContainerManager(this).getContainerById(containerId);
        String containerName = container != null ? container.getName() : "Container " + containerId + " not found";
        String shortcutPath = getIntent().getStringExtra("shortcut_path");
        // Without a shortcut the container's own desktop opens.
        String exec = shortcutPath == null ? "desktop" : "";
        String execArgs = "";
        if (shortcutPath != null) {
            try {
                for (String line : FileUtils.readString(new File(shortcutPath)).split("\n")) {
                    if (line.startsWith("Exec=")) exec = line.substring(5);
                    if (line.startsWith("execArgs=")) execArgs = line.substring(9);
                }
            } catch (IOException e) {
                exec = "Shortcut not readable: " + e.getMessage();
            }
        }
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        String shortcutName = getIntent().getStringExtra("shortcut_name");
        textView.setText(containerName + "\n" + (shortcutName != null ? shortcutName + ": " : "") + exec + " " + execArgs);
        setContentView(textView);
    }
}

package com.caltania.cmod.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltania.cmod.contents.ContentsManager;
import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.core.WineInfo;
import com.caltania.cmod.xenvironment.ImageFs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the containers under the image filesystem's home folder once and keeps them. Changes run on
 * a worker thread shared by all managers and call back on the main thread.
 */
public class ContainerManager {
    /** One worker for all managers: changes from any screen run in order, and none leaves a thread. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final ArrayList<Container> containers = new ArrayList<>();
    private final File homeDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnContainerCreatedCallback {
        void onContainerCreated(Container container);
    }

    public ContainerManager(Context context) {
        homeDir = new File(ImageFs.find(context).getRootDir(), "home");
        File[] dirs = homeDir.listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            if (!dir.getName().startsWith("xuser-")) continue;
            try {
                int id = Integer.parseInt(dir.getName().substring(6));
                containers.add(new Container(id, dir, new JSONObject(FileUtils.readString(new File(dir, ".container")))));
            } catch (NumberFormatException | IOException | JSONException ignored) {
                // Not a container folder.
            }
        }
        containers.sort((a, b) -> Integer.compare(a.id, b.id));
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    public Container getContainerById(int id) {
        for (Container container : containers) {
            if (container.id == id) return container;
        }
        return null;
    }

    /** Calls back with null when the folder cannot be made or the Wine version is not installed. */
    public void createContainerAsync(JSONObject data, ContentsManager contentsManager, OnContainerCreatedCallback callback) {
        EXECUTOR.execute(() -> {
            String wineVersion = data.optString("wineVersion", WineInfo.MAIN_WINE_VERSION.identifier());
            Container container = null;
            if (wineVersion.equals(WineInfo.MAIN_WINE_VERSION.identifier()) || contentsManager.getProfileByEntryName(wineVersion) != null) {
                int id = nextId();
                File rootDir = new File(homeDir, "xuser-" + id);
                container = new Container(id, rootDir, data);
                if (container.getDesktopDir().mkdirs()) {
                    container.saveData();
                } else {
                    container = null;
                }
            }
            Container created = container;
            mainHandler.post(() -> {
                if (created != null) containers.add(created);
                callback.onContainerCreated(created);
            });
        });
    }

    public void duplicateContainerAsync(Container container, Runnable callback) {
        EXECUTOR.execute(() -> {
            int id = nextId();
            File rootDir = new File(homeDir, "xuser-" + id);
            Container copy = null;
            try {
                FileUtils.copy(container.getRootDir(), rootDir);
                copy = new Container(id, rootDir, new JSONObject(FileUtils.readString(new File(rootDir, ".container"))));
                copy.setName(container.getName() + " (" + id + ")");
                copy.saveData();
            } catch (IOException | JSONException e) {
                FileUtils.delete(rootDir);
            }
            Container duplicate = copy;
            mainHandler.post(() -> {
                if (duplicate != null) containers.add(duplicate);
                callback.run();
            });
        });
    }

    public void removeContainerAsync(Container container, Runnable callback) {
        containers.remove(container);
        EXECUTOR.execute(() -> {
            FileUtils.delete(container.getRootDir());
            mainHandler.post(callback);
        });
    }

    public ArrayList<Shortcut> loadShortcuts() {
        ArrayList<Shortcut> shortcuts = new ArrayList<>();
        for (Container container : containers) {
            File[] files = container.getDesktopDir().listFiles((dir, name) -> name.endsWith(".desktop"));
            if (files == null) continue;
            for (File file : files) shortcuts.add(new Shortcut(container, file));
        }
        return shortcuts;
    }

    /** Runs on the worker thread, after every earlier change has made or deleted its folder. */
    private int nextId() {
        int id = 1;
        while (new File(homeDir, "xuser-" + id).exists()) id++;
        return id;
    }
}

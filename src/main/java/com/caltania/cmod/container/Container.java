package com.caltania.cmod.container;

import android.os.Environment;

import com.caltania.cmod.core.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A container: a home folder under the image filesystem with its Wine prefix, and its settings,
 * kept in .container as JSON under the keys that creation data uses.
 */
public class Container {
    /** The folder that drive F: maps to; FrostLinkAssetInstaller fills its FrostLink folder. */
    public static final File FROSTLINK_DRIVE_DIR =
            new File(Environment.getExternalStorageDirectory(), "Android/data/com.caltania.cmod/files");
    /** D: is the device's Download folder, F: the FrostLink runtime folder. */
    public static final String DEFAULT_DRIVES =
            "D:" + new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            + "F:" + FROSTLINK_DRIVE_DIR;
    public final int id;
    private final File rootDir;
    private final JSONObject data;

    Container(int id, File rootDir, JSONObject data) {
        this.id = id;
        this.rootDir = rootDir;
        this.data = data;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getDesktopDir() {
        return new File(rootDir, ".wine/drive_c/users/xuser/Desktop");
    }

    public String getName() {
        return data.optString("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getScreenSize() {
        return data.optString("screenSize");
    }

    public void setScreenSize(String screenSize) {
        set("screenSize", screenSize);
    }

    public String getWineVersion() {
        return data.optString("wineVersion");
    }

    public void setWineVersion(String wineVersion) {
        set("wineVersion", wineVersion);
    }

    public void setGraphicsDriver(String graphicsDriver) {
        set("graphicsDriver", graphicsDriver);
    }

    public void setGraphicsDriverConfig(String graphicsDriverConfig) {
        set("graphicsDriverConfig", graphicsDriverConfig);
    }

    public void setRendererNative(boolean rendererNative) {
        set("rendererNative", rendererNative);
    }

    public void setRendererPresentMode(String rendererPresentMode) {
        set("rendererPresentMode", rendererPresentMode);
    }

    public void setRendererDriverId(String rendererDriverId) {
        set("rendererDriverId", rendererDriverId);
    }

    public void setRendererFilterMode(int rendererFilterMode) {
        set("rendererFilterMode", rendererFilterMode);
    }

    public void setRendererSwapRB(boolean rendererSwapRB) {
        set("rendererSwapRB", rendererSwapRB);
    }

    public void setDXWrapper(String dxwrapper) {
        set("dxwrapper", dxwrapper);
    }

    public void setDXWrapperConfig(String dxwrapperConfig) {
        set("dxwrapperConfig", dxwrapperConfig);
    }

    public void setAudioDriver(String audioDriver) {
        set("audioDriver", audioDriver);
    }

    public void setEmulator(String emulator) {
        set("emulator", emulator);
    }

    public void setFEXCoreVersion(String fexcoreVersion) {
        set("fexcoreVersion", fexcoreVersion);
    }

    public void setBox64Version(String box64Version) {
        set("box64Version", box64Version);
    }

    public void setFEXCorePreset(String fexcorePreset) {
        set("fexcorePreset", fexcorePreset);
    }

    public void setLC_ALL(String lcAll) {
        set("lc_all", lcAll);
    }

    public void setShowFPS(boolean showFPS) {
        set("showFPS", showFPS);
    }

    public void setFullscreenStretched(boolean fullscreenStretched) {
        set("fullscreenStretched", fullscreenStretched);
    }

    public void setExclusiveXInput(boolean exclusiveXInput) {
        set("exclusiveXInput", exclusiveXInput);
    }

    public void setInputType(int inputType) {
        set("inputType", inputType);
    }

    public void setStartupSelection(byte startupSelection) {
        set("startupSelection", startupSelection);
    }

    public String getExtra(String name, String fallback) {
        JSONObject extraData = data.optJSONObject("extraData");
        return extraData != null ? extraData.optString(name, fallback) : fallback;
    }

    public void putExtra(String name, String value) {
        try {
            JSONObject extraData = data.optJSONObject("extraData");
            if (extraData == null) data.put("extraData", extraData = new JSONObject());
            extraData.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void saveData() {
        FileUtils.writeString(new File(rootDir, ".container"), data.toString());
    }

    private void set(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

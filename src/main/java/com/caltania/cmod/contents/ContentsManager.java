/*
 * Installs a package in two steps that share one scratch folder in the cache dir.
 * extractContentFile clears that folder, unpacks the archive into it, reads its profile and
 * reports through the callback. finishInstallContent then renames the whole folder to
 * contents/<entry name> under the files dir. It must run after a successful extract and before the
 * next one, because each extract wipes the scratch folder first. syncContents rebuilds the
 * in-memory map from the contents folders, and lookups read only that map, so they miss new
 * installs until the next sync.
 */
package com.caltania.cmod.contents;

import android.content.Context;
import android.net.Uri;

import com.caltania.cmod.core.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Installs content packages (tar.xz archives with profile.json at their root) into one folder each
 * under the files dir, and finds the installed ones by entry name.
 */
public class ContentsManager {
    private final Context context;
    /**
     * Keyed by getEntryName of each profile, in listFiles order. Two folders whose profiles give
     * the same entry name share one key, and the later one listed replaces the earlier.
     */
    private final Map<String, ContentProfile> profiles = new LinkedHashMap<>();

    public enum InstallFailedReason {
        ERROR_EXTRACT,
        ERROR_NOPROFILE,
        ERROR_BADPROFILE,
        ERROR_INSTALL
    }

    public interface OnInstallFinishedCallback {
        void onFailed(InstallFailedReason reason, Exception e);

        void onSucceed(ContentProfile profile);
    }

    public ContentsManager(Context context) {
        this.context = context;
    }

    public void syncContents() {
        // Cleared first so folders deleted since the last sync drop out of the map.
        profiles.clear();
        File[] dirs = getContentsDir(context).listFiles();
        // listFiles gives null while the contents folder does not exist yet, which leaves the map
        // empty.
        if (dirs == null) return;
        for (File dir : dirs) {
            try {
                ContentProfile profile = readProfile(dir);
                // The key comes from the profile's fields, not from the folder's name.
                profiles.put(getEntryName(profile), profile);
            } catch (IOException | JSONException ignored) {
                // Not an installed content.
            }
        }
    }

    public ContentProfile getProfileByEntryName(String entryName) {
        return profiles.get(entryName);
    }

    public List<ContentProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    /** Extracts the package into the temporary folder and answers before it returns. */
    public void extractContentFile(Uri uri, OnInstallFinishedCallback callback) {
        // Wipes files left by an earlier extraction so they cannot mix with the new package.
        cleanTmpDir(context);
        File tmpDir = getTmpDir(context);
        // A Uri with no scheme is read as a plain path; for example, Uri.parse of
        // "/sdcard/a.tar.xz" has a null scheme. Any other Uri goes through the content resolver.
        try (InputStream inputStream = uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            tmpDir.mkdirs();
            FileUtils.extractTarXz(inputStream, tmpDir);
        } catch (IOException e) {
            // A failure to open or unpack lands here and returns; partly written files stay in the
            // scratch folder until the next clean.
            callback.onFailed(InstallFailedReason.ERROR_EXTRACT, e);
            return;
        }
        // profile.json must sit at the archive's root, not inside a subfolder.
        if (!new File(tmpDir, "profile.json").isFile()) {
            callback.onFailed(InstallFailedReason.ERROR_NOPROFILE, null);
            return;
        }
        try {
            // A missing key or bad JSON in profile.json gives ERROR_BADPROFILE instead of a
            // success.
            callback.onSucceed(readProfile(tmpDir));
        } catch (IOException | JSONException e) {
            callback.onFailed(InstallFailedReason.ERROR_BADPROFILE, e);
        }
    }

    public void finishInstallContent(ContentProfile profile, OnInstallFinishedCallback callback) {
        // Creates the contents folder, which does not exist before the first install.
        File installDir = getInstallDir(context, profile);
        installDir.getParentFile().mkdirs();
        // The folder is named from the profile passed in, not re-read from disk; a false result
        // from renameTo is reported as ERROR_INSTALL.
        if (getTmpDir(context).renameTo(installDir)) {
            callback.onSucceed(profile);
        } else {
            callback.onFailed(InstallFailedReason.ERROR_INSTALL, null);
        }
    }

    public static String getEntryName(ContentProfile profile) {
        // For example, type "A", versionName "1.2" and versionCode 3 give "A-1.2-3".
        return profile.type + "-" + profile.verName + "-" + profile.verCode;
    }

    public static File getInstallDir(Context context, ContentProfile profile) {
        return new File(getContentsDir(context), getEntryName(profile));
    }

    public static void cleanTmpDir(Context context) {
        FileUtils.delete(getTmpDir(context));
    }

    private static File getContentsDir(Context context) {
        return new File(context.getFilesDir(), "contents");
    }

    private static File getTmpDir(Context context) {
        return new File(context.getCacheDir(), "contents_tmp");
    }

    private static ContentProfile readProfile(File dir) throws IOException, JSONException {
        return new ContentProfile(new JSONObject(FileUtils.readString(new File(dir, "profile.json"))));
    }
}

/*
 * Installs content packages shipped as app assets, once per asset, by copying each into the cache
 * directory and passing it to ContentsManager for extraction and installation. installAll runs
 * installOne for every asset name and keeps going after a failure, returning false if any asset
 * failed. installOne first checks a private preferences record and skips an asset whose recorded
 * entry is still registered after a sync. The result flags are read as soon as extractContentFile
 * returns, so an install counts only if its callbacks ran before that call returned.
 */
package com.caltania.cmod.contents;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.caltania.cmod.core.FileUtils;

import java.io.File;

public final class BundledContentInstaller {
  private static final String TAG = "BundledContentInstaller";
  private static final String PREFERENCES_NAME = "bundled_content_installer";
  private static final String[] BUNDLED_CONTENT_ASSETS = {"proton-wine-11.0-1-arm64ec.xz"};

  private BundledContentInstaller() {}

  public static boolean installAll(Context context) {
    final Context appContext = context.getApplicationContext();
    boolean success = true;
    for (String assetName : BUNDLED_CONTENT_ASSETS) {
      if (!installOne(appContext, assetName)) success = false;
    }
    return success;
  }

  private static boolean installOne(final Context context, final String assetName) {
    final SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Slashes become underscores so the key and the cache file name stay flat, e.g. "a/b.xz" gives
    // key "entry_a_b.xz".
    final String recordKey = "entry_" + assetName.replace('/', '_');
    final String recordedEntryName = preferences.getString(recordKey, null);

    final ContentsManager contentsManager = new ContentsManager(context);
    // Syncing before the lookup checks the recorded entry against what is registered now, not
    // against the stored name alone.
    contentsManager.syncContents();

    if (recordedEntryName != null && contentsManager.getProfileByEntryName(recordedEntryName) != null) {
      Log.i(TAG, "Bundled content is already installed: " + recordedEntryName);
      return true;
    }

    final File tempFile = new File(context.getCacheDir(), "bundled_" + assetName.replace('/', '_'));
    // Removing any leftover copy first means the size check below only passes on a file this copy
    // produced.
    FileUtils.delete(tempFile);
    FileUtils.copy(context, assetName, tempFile);
    if (!tempFile.isFile() || tempFile.length() == 0) {
      Log.e(TAG, "Bundled content asset was not found or is empty: " + assetName);
      FileUtils.delete(tempFile);
      return false;
    }

    Log.i(TAG, "Preparing bundled content package: " + assetName + " (" + tempFile.length() + " bytes)");
    // Single-element holders let the callbacks report their results back here
    final boolean[] finished = {false};
    final boolean[] succeeded = {false};
    final String[] installedEntryName = {null};

    contentsManager.extractContentFile(Uri.parse(tempFile.getAbsolutePath()), new ContentsManager.OnInstallFinishedCallback() {
      @Override
      public void onFailed(ContentsManager.InstallFailedReason reason, Exception e) {
        Log.e(TAG, "Could not extract bundled content package " + assetName + ". Reason: " + reason, e);
        finished[0] = true;
      }

      @Override
      public void onSucceed(ContentProfile profile) {
        final String entryName = ContentsManager.getEntryName(profile);
        final File profileInstallDir = ContentsManager.getInstallDir(context, profile);
        Log.i(TAG, "Bundled content profile detected: " + entryName);

        // An existing install directory counts as success even without a preference record, so
        // only the extraction temp directory is cleared.
        if (profileInstallDir.isDirectory()) {
          Log.i(TAG, "Bundled content is already installed: " + entryName);
          ContentsManager.cleanTmpDir(context);
          installedEntryName[0] = entryName;
          succeeded[0] = true;
          finished[0] = true;
          return;
        }

        contentsManager.finishInstallContent(profile, new ContentsManager.OnInstallFinishedCallback() {
          @Override
          public void onFailed(ContentsManager.InstallFailedReason reason, Exception e) {
            Log.e(TAG, "Could not install bundled content " + entryName + ". Reason: " + reason, e);
            finished[0] = true;
          }

          @Override
          public void onSucceed(ContentProfile installedProfile) {
            final String installedName = ContentsManager.getEntryName(installedProfile);
            Log.i(TAG, "Bundled content installed successfully: " + installedName);
            installedEntryName[0] = installedName;
            succeeded[0] = true;
            finished[0] = true;
          }
        });
      }
    });

    // The cached copy is deleted whatever the outcome.
    FileUtils.delete(tempFile);

    // Any unset flag means a callback reported failure or had not run by the time extraction
    // returned, and both are treated as failure.
    if (!finished[0] || !succeeded[0] || installedEntryName[0] == null) {
      Log.e(TAG, "Bundled content installation did not complete: " + assetName);
      return false;
    }

    contentsManager.syncContents();
    final ContentProfile installedProfile = contentsManager.getProfileByEntryName(installedEntryName[0]);
    if (installedProfile == null) {
      Log.e(TAG, "Installed bundled content was not registered: " + installedEntryName[0]);
      return false;
    }

    // The record is written only after the second sync confirms the entry, so a failed run leaves
    // no record and the next call tries again.
    preferences.edit().putString(recordKey, installedEntryName[0]).apply();
    return true;
  }
}

/*
 * Robolectric tests of the launch button. After sign-in, the first launch installs bundled runtime
 * content, readies the image filesystem and creates container 1. That container gets a copy of the
 * auth file and a bootstrap script, and XServerDisplayActivity is started with its shortcut.
 * Further tests cover a bundled asset that fails to copy and a package with no profile.json.
 */
package com.caltania.cmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.caltania.cmod.contents.BundledContentInstaller;
import com.caltania.cmod.contents.ContentProfile;
import com.caltania.cmod.contents.ContentsManager;
import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.xenvironment.ImageFs;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class OpenFrostLinkTest extends AppTestBase {
    @Test
    public void openFrostLinkPreparesTheRuntimeCreatesTheContainerAndLaunchesIt() throws Exception {
        signIn("1000000001");
        MainActivity activity = start().get();
        activity.findViewById(R.id.BTLaunchBattlefieldV).performClick();
        // The status changes at once on click, before any background work completes.
        assertEquals("Preparing FrostLink runtime", text(activity, R.id.TVRuntimeStatus));
        Intent intent = nextStarted(activity);

        assertTrue(ImageFs.find(context).isValid());
        ContentsManager contentsManager = new ContentsManager(context);
        contentsManager.syncContents();
        // syncContents rescans the contents folder; the bundled package must be findable under
        // this entry name.
        assertTrue(contentsManager.getProfileByEntryName("Wine-11.0-1-arm64ec-0") != null);
        // The last alert dialog shown carried the container-creation message.
        assertEquals("Creating container…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File rootDir = new File(ImageFs.find(context).getRootDir(), "home/xuser-1");
        JSONObject data = new JSONObject(FileUtils.readString(new File(rootDir, ".container")));
        assertEquals("FrostLink Runtime", data.getString("name"));
        assertEquals("Wine-11.0-1-arm64ec-0", data.getString("wineVersion"));
        assertTrue(data.getString("graphicsDriverConfig").contains(";version=turnip26.1.0_R4;"));
        // The container holds an exact copy of the app's auth file.
        assertEquals(FileUtils.readString(MaximaAuthStore.getAuthTomlFile(context)), FileUtils.readString(new File(rootDir,
                ".wine/drive_c/users/xuser/AppData/Roaming/ArmchairDevelopers/Maxima/data/auth.toml")));
        assertTrue(new File(rootDir, ".wine/drive_c/FrostLink/frostlink-bootstrap.bat").isFile());
        File shortcut = new File(rootDir, "app_data/frostlink/FrostLink.desktop");
        assertEquals(XServerDisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("container_id", 0));
        assertEquals(shortcut.getPath(), intent.getStringExtra("shortcut_path"));
        assertEquals("FrostLink", intent.getStringExtra("shortcut_name"));

        // The Java literal doubles every backslash again, so the expected screen text shows the
        // command line the display activity prints.
        assertTrue(screen(Robolectric.buildActivity(XServerDisplayActivity.class, intent).setup().get())
                .contains("FrostLink Runtime\nFrostLink: wine \"C:\\\\\\\\windows\\\\\\\\system32\\\\\\\\cmd.exe\" /c \"C:\\FrostLink\\frostlink-bootstrap.bat\""));

        activity.findViewById(R.id.BTLaunchBattlefieldV).performClick();
        // A second launch reuses container 1 and creates no xuser-2.
        assertEquals(1, nextStarted(activity).getIntExtra("container_id", 0));
        assertFalse(new File(ImageFs.find(context).getRootDir(), "home/xuser-2").exists());
    }

    @Test
    public void aMissingBundledAssetShowsTheFailureAndTheLaunchGoesOn() throws Exception {
        signIn("1000000001");
        MainActivity activity = start().get();
        // The asset copy goes to the cache dir; as a plain file it makes the copy come out missing.
        File cacheDir = context.getCacheDir();
        FileUtils.delete(cacheDir);
        // writeString creates an empty file where the folder was, so nothing can be created
        // beneath that path.
        FileUtils.writeString(cacheDir, "");
        activity.findViewById(R.id.BTLaunchBattlefieldV).performClick();
        Intent intent = nextStarted(activity);
        // The failure shows in the status and a toast, yet the display activity is still started.
        assertEquals("Optional runtime installation failed", text(activity, R.id.TVRuntimeStatus));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Proton 11 could not be installed"));
        assertEquals(XServerDisplayActivity.class.getName(), intent.getComponent().getClassName());
        // With the cache path still a plain file, a direct call to installAll also reports
        // failure.
        assertFalse(BundledContentInstaller.installAll(context));
    }

    @Test
    public void aPackageWithoutProfileFailsWithAReasonAndRegistersNothing() throws Exception {
        // The archive holds a single readme.txt and no profile.json.
        File archive = new File(context.getFilesDir(), "no-profile.tar.xz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZCompressorOutputStream(new FileOutputStream(archive)))) {
            TarArchiveEntry entry = new TarArchiveEntry("readme.txt");
            // The tar writer requires the declared size to match the bytes written before the
            // entry can be closed.
            entry.setSize(2);
            tar.putArchiveEntry(entry);
            tar.write("hi".getBytes());
            tar.closeArchiveEntry();
        }
        ContentsManager contentsManager = new ContentsManager(context);
        // Holds either the failure reason or the profile, so the assert also catches an unexpected
        // success.
        Object[] failure = {null};
        // Uri.parse of a plain path has no scheme, so extractContentFile opens it as a file.
        contentsManager.extractContentFile(Uri.parse(archive.getPath()), new ContentsManager.OnInstallFinishedCallback() {
            @Override
            public void onFailed(ContentsManager.InstallFailedReason reason, Exception e) {
                failure[0] = reason;
            }

            @Override
            public void onSucceed(ContentProfile profile) {
                failure[0] = profile;
            }
        });
        // Checked right after the call, because extractContentFile answers before it returns.
        assertEquals(ContentsManager.InstallFailedReason.ERROR_NOPROFILE, failure[0]);
        contentsManager.syncContents();
        // The extraction wrote only to the scratch folder and nothing was moved into contents, so
        // the rescan finds no profiles.
        assertTrue(contentsManager.getProfiles().isEmpty());
    }

    private static Intent nextStarted(MainActivity activity) throws InterruptedException {
        Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it rather than
        // calling the method a second time.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}

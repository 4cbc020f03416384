/*
 * Drives the main screen as a user would and checks what it shows afterwards. The tests cover
 * adding and editing containers through the detail form, the storage-size dialog, entering and
 * leaving big picture mode, and which activity a container's run button starts. Each test prepares
 * files first, such as an image fs or containers on disk, and only then starts MainActivity.
 * Container rows are matched as name, wine version and screen size joined by newlines.
 */
package com.caltania.cmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.EditText;

import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.xenvironment.ImageFs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

public class ScreensTest extends AppTestBase {
    @Test
    public void theAddItemOpensTheDetailScreenAndSavingAddsTheContainer() throws Exception {
        validImageFs();
        MainActivity activity = start().get();
        // clickMenuItem reports whether the item was handled; with validImageFs() called first it
        // must be, and the next test shows it is not without that call.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.containers_menu_add));
        // idle() runs whatever the click left queued, so the form's fields exist before they are
        // looked up.
        idle();
        ((EditText) activity.findViewById(R.id.ETName)).setText("Office");
        ((EditText) activity.findViewById(R.id.ETScreenSize)).setText("1024x768");
        activity.findViewById(R.id.BTConfirm).performClick();
        // The version wine-9.2-x86_64 is not set by the form here, yet it appears in the new row.
        // The list is polled through waitUntil, so a list that updates after performClick returns
        // still passes.
        waitUntil(() -> screen(activity).contains("Office\nwine-9.2-x86_64\n1024x768\n"));
    }

    @Test
    public void theAddItemDoesNothingWithoutAValidImageFs() {
        MainActivity activity = start().get();
        assertFalse(shadowOf(activity).clickMenuItem(R.id.containers_menu_add));
        idle();
        assertNull(activity.findViewById(R.id.ETName));
    }

    @Test
    public void editingAContainersNameChangesTheList() throws Exception {
        writeContainer(1, OFFICE);
        MainActivity activity = start().get();
        clickItemMenu(activity, 0, R.id.container_edit);
        EditText name = activity.findViewById(R.id.ETName);
        // The edit form opens filled in from the stored container.
        assertEquals("Office", name.getText().toString());
        name.setText("Games");
        activity.findViewById(R.id.BTConfirm).performClick();
        waitUntil(() -> screen(activity).contains("Games\nwine-9.2-x86_64\n1024x768\n"));
    }

    @Test
    public void storageInfoShowsTheContainersSizes() {
        File rootDir = writeContainer(1, OFFICE);
        FileUtils.writeString(new File(rootDir, ".wine/drive_c/data.bin"), new String(new char[3000]).replace('\0', 'x'));
        MainActivity activity = start().get();
        clickItemMenu(activity, 0, R.id.container_info);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Office", dialog.getTitle().toString());
        // The 3000 one-byte 'x' characters read as 3.00 kB only if a kB is 1000 bytes; with 1024
        // bytes it would be 2.93. Total is higher because it counts the container's other files as
        // well.
        assertEquals("Drive C: 3.00 kB\nTotal: 3.07 kB", dialog.getMessage().toString());
    }

    @Test
    public void bigPictureModeOpensWithAFadeAndItsItemLeavesIt() {
        MainActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.action_big_picture_mode);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigPictureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        BigPictureActivity bigPicture = Robolectric.buildActivity(BigPictureActivity.class, intent).setup().get();
        idle();
        assertTrue(screen(bigPicture).contains("SIGN IN WITH EA"));
        // Masking the window flags tests only the fullscreen bit, since other flags may be set
        // too.
        assertTrue((bigPicture.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The same menu id acts as a toggle: in big picture mode it finishes that activity instead
        // of opening another.
        shadowOf(bigPicture).clickMenuItem(R.id.action_big_picture_mode);
        assertTrue(bigPicture.isFinishing());
    }

    @Test
    public void runStartsTheDisplayAndOnAHeadsetXr() throws Exception {
        writeContainer(1, OFFICE);
        MainActivity activity = start().get();
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.BTRun).performClick();
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(XServerDisplayActivity.class.getName(), display.getComponent().getClassName());
        // An ordinary container opens its own desktop: no FrostLink shortcut, bootstrap or EA auth goes into it.
        assertNull(display.getStringExtra("shortcut_path"));
        assertFalse(new File(ImageFs.find(context).getRootDir(), "home/xuser-1/.wine/drive_c/FrostLink").exists());
        assertTrue(screen(Robolectric.buildActivity(XServerDisplayActivity.class, display).setup().get()).startsWith("Office\ndesktop"));

        // With a different reported manufacturer, the same run button starts XrActivity instead of
        // the display activity.
        ShadowBuild.setManufacturer("Oculus");
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.BTRun).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(XrActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra falls back to 0, so this passes only if the extra carries the id 1 the
        // container was written with.
        assertEquals(1, intent.getIntExtra("container_id", 0));
        assertNull(intent.getStringExtra("shortcut_path"));
    }
}

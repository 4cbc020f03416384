/*
 * Base for the Robolectric tests. It holds one shared HTTP server in ea for the whole JVM and
 * gives each test the application context. Its helpers start MainActivity and drain the main
 * looper, poll for background work, read on-screen texts, and drive list menus and dialogs. Other
 * helpers lay out the image filesystem, containers and auth file that the app reads on startup, so
 * they must run before start().
 */
package com.caltania.cmod;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.caltania.cmod.core.FileUtils;
import com.caltania.cmod.xenvironment.ImageFs;

import ea.EaAccountStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the EA stand-in once for the whole run, with frostlink.ea.url pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Container JSON shared by tests; its name, screen size and Wine version are what a list row
     * shows.
     */
    static final String OFFICE = "{\"name\":\"Office\",\"screenSize\":\"1024x768\",\"wineVersion\":\"wine-9.2-x86_64\"}";
    static EaAccountStandIn ea;
    Context context;

    @Before
    public void startStandIn() throws Exception {
        // Static, so later tests reuse the first server and the property already set.
        if (ea == null) {
            ea = new EaAccountStandIn(0);
            System.setProperty("frostlink.ea.url", ea.baseUrl());
        }
        context = RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that setup posted to the main looper before the caller inspects the
        // activity.
        idle();
        return controller;
    }

    static void idle() {
        // Advances the main looper's clock by 100 ms and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Checks first, then up to 500 rounds of a 10 ms sleep plus one idle, roughly 5 s of real time
     * and 50 s of looper time before it asserts "timed out".
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(10);
            idle();
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** Every text that is shown on the activity's screen, one a line. */
    static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view is skipped with its whole subtree.
        if (!view.isShown()) return;
        // Buttons are TextViews, so their labels appear in the output too.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.RecyclerView);
    }

    static void clickItemMenu(MainActivity activity, int position, int itemId) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.BTMenu).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item instead of tapping it, then idles
        // so the handler's posted work runs.
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
        idle();
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    File validImageFs() {
        File root = ImageFs.find(context).getRootDir();
        new File(root, "home").mkdirs();
        // Any content will do; isValid checks only that the version file exists. Tests also call
        // this again just to get the root path.
        FileUtils.writeString(new File(root, ImageFs.VERSION_FILE), "1");
        return root;
    }

    /** Writes a container's folder and .container as ContainerManager finds them. */
    File writeContainer(int id, String json) {
        // Follows the home/xuser-<id> layout, with a Desktop folder made for shortcuts.
        File rootDir = new File(validImageFs(), "home/xuser-" + id);
        new File(rootDir, ".wine/drive_c/users/xuser/Desktop").mkdirs();
        FileUtils.writeString(new File(rootDir, ".container"), json);
        return rootDir;
    }

    void signIn(String playerId) {
        File auth = MaximaAuthStore.getAuthTomlFile(context);
        auth.getParentFile().mkdirs();
        // Writes the auth file with only a selected player id.
        FileUtils.writeString(auth, "selected = \"" + playerId + "\"\n");
    }
}

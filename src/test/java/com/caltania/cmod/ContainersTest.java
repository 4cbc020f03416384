/*
 * Robolectric tests of the container list and ContainerManager. Containers are written to disk
 * before MainActivity starts, then the tests check the files and the screen after load, duplicate,
 * remove and create.
 */
package com.caltania.cmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.caltania.cmod.container.Container;
import com.caltania.cmod.container.ContainerManager;
import com.caltania.cmod.core.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContainersTest extends AppTestBase {
    @Test
    public void aListLoadStandardizesALegacyContainerAndLeavesACurrentOne() throws Exception {
        File legacy = writeContainer(1, "{\"name\":\"FrostLink BFV\",\"screenSize\":\"800x600\",\"dxwrapper\":\"wined3d\"}");
        String current = "{\"name\":\"FrostLink Runtime\",\"screenSize\":\"800x600\",\"extraData\":{\"frostlinkProfileVersion\":\"7\"}}";
        File currentDir = writeContainer(2, current);
        // Loading happens while start() sets up and idles, so the legacy file is already rewritten
        // here.
        MainActivity activity = start().get();

        JSONObject standardized = new JSONObject(FileUtils.readString(new File(legacy, ".container")));
        assertEquals("FrostLink Runtime", standardized.getString("name"));
        assertEquals("1280x720", standardized.getString("screenSize"));
        assertEquals("dxvk+vkd3d", standardized.getString("dxwrapper"));
        assertEquals("wine-9.2-x86_64", standardized.getString("wineVersion"));
        assertTrue(standardized.getString("graphicsDriverConfig").contains("version=System;"));
        assertEquals(0, standardized.getInt("rendererFilterMode"));
        // The rewrite stamps the legacy container with the same profile version the current one
        // already had.
        assertEquals("7", standardized.getJSONObject("extraData").getString("frostlinkProfileVersion"));
        assertEquals(current, FileUtils.readString(new File(currentDir, ".container")));
        // The home panel stays visible even though the list holds containers.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FrostLinkHome).getVisibility());
    }

    @Test
    public void duplicateAsksThenCopiesTheContainer() throws Exception {
        writeContainer(1, OFFICE);
        MainActivity activity = start().get();
        clickItemMenu(activity, 0, R.id.container_duplicate);
        confirm();
        // Duplication runs in the background, so the test polls the adapter instead of checking
        // right after confirm.
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 2);
        // A row shows name, Wine version and screen size in that order; the copy gets " (2)" and
        // the next folder, xuser-2.
        assertTrue(screen(activity).contains("Office (2)\nwine-9.2-x86_64\n1024x768\n"));
        assertEquals("Office (2)", new JSONObject(FileUtils.readString(new File(validImageFs(), "home/xuser-2/.container"))).getString("name"));
    }

    @Test
    public void removeAsksThenDeletesTheContainerWithItsShortcuts() throws Exception {
        File rootDir = writeContainer(1, OFFICE);
        File shortcut = new File(rootDir, ".wine/drive_c/users/xuser/Desktop/Notepad.desktop");
        FileUtils.writeString(shortcut, "[Desktop Entry]\nExec=wine notepad.exe\n");
        MainActivity activity = start().get();

        clickItemMenu(activity, 0, R.id.container_remove);
        // Cancels first; the folder and its shortcut must survive a declined prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(rootDir.isDirectory());

        clickItemMenu(activity, 0, R.id.container_remove);
        confirm();
        // The second pass confirms, and the whole folder, shortcut included, must disappear.
        waitUntil(() -> !rootDir.exists());
        // One more idle lets the UI update after the deletion before the home panel is checked.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FrostLinkHome).getVisibility());
    }

    @Test
    public void createdContainersTakeTheNextFreeIdAndSettersSurviveAReload() throws Exception {
        writeContainer(1, OFFICE);
        ContainerManager manager = new ContainerManager(context);
        List<Container> created = new ArrayList<>();
        // Both creations start before either finishes, with xuser-1 taken; the asserts expect ids
        // 2 and 3, not two containers claiming 2.
        for (int i = 0; i < 2; i++) {
            manager.createContainerAsync(new JSONObject(OFFICE), null, created::add);
        }
        waitUntil(() -> created.size() == 2);
        assertEquals(2, created.get(0).id);
        assertEquals(3, created.get(1).id);
        assertTrue(created.get(1).getDesktopDir().isDirectory());

        created.get(1).setScreenSize("640x480");
        created.get(1).setRendererSwapRB(true);
        created.get(1).putExtra("hudMode", "1");
        created.get(1).saveData();
        // A new manager reads from disk, so these values prove saveData wrote them; index 2 is
        // expected to hold the container with id 3.
        Container reloaded = new ContainerManager(context).getContainers().get(2);
        assertEquals(3, reloaded.id);
        assertEquals("640x480", reloaded.getScreenSize());
        assertEquals("1", reloaded.getExtra("hudMode", "0"));
        // The swap flag is checked in the saved JSON because the test reads no getter for it.
        assertTrue(new JSONObject(FileUtils.readString(new File(reloaded.getRootDir(), ".container"))).getBoolean("rendererSwapRB"));
    }
}

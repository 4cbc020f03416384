/*
 * Checks what MainActivity shows on launch, depending on the stored containers. With none, it
 * shows the home panel signed out, with sign-in enabled and the open button disabled. With an
 * ordinary container, it shows the list instead.
 */
package com.caltania.cmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void freshInstallShowsTheSignedOutHomePanel() {
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FrostLinkHome).getVisibility());
        // The home panel and the list exclude each other, so the list is GONE while the panel
        // shows.
        assertEquals(View.GONE, activity.findViewById(R.id.RecyclerView).getVisibility());
        assertEquals("Not connected", text(activity, R.id.TVEaAccountStatus));
        Button signIn = activity.findViewById(R.id.BTSignInEA);
        Button open = activity.findViewById(R.id.BTLaunchBattlefieldV);
        assertEquals("SIGN IN WITH EA", signIn.getText().toString());
        assertTrue(signIn.isEnabled());
        assertEquals("OPEN FROSTLINK", open.getText().toString());
        assertFalse(open.isEnabled());
        assertEquals("FrostLink", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aContainerThatIsNotFrostLinkShowsTheList() {
        writeContainer(1, OFFICE);
        MainActivity activity = start().get();
        // One container that is not FrostLink's is enough to hide the home panel, which is VISIBLE
        // on a fresh install.
        assertEquals(View.GONE, activity.findViewById(R.id.FrostLinkHome).getVisibility());
        assertTrue(screen(activity).contains("Office\nwine-9.2-x86_64\n1024x768\n"));
    }
}

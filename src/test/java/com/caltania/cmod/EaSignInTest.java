/*
 * Robolectric tests of signing in through EaLoginActivity's WebView against the HTTP server in ea.
 * They cover the success path, a rejected code, the guards in EaTokenExchangeService, and a failed
 * profile request after sign-in.
 */
package com.caltania.cmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

public class EaSignInTest extends AppTestBase {
    @Test
    public void signInThroughThePanelConnectsAndShowsTheProfile() throws Exception {
        ActivityController<MainActivity> main = start();
        EaLoginActivity login = openLogin(main.get());
        WebView webView = webView(login);
        // The login page opens the server's /connect/auth endpoint with a client_id query.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(ea.baseUrl() + "/connect/auth?client_id="));

        // The test fetches the login URL itself, adding an account parameter, and turns off
        // redirects so it can read the 302's Location header.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + "&account=Jane+Doe").openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Hands that redirect to the app's WebViewClient, which must claim it by returning true;
        // the exchange then runs and the login activity finishes.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
        waitUntil(login::isFinishing);

        // Pause and resume make MainActivity show the new sign-in state.
        main.pause().resume();
        MainActivity activity = main.get();
        assertEquals("Runtime ready", text(activity, R.id.TVRuntimeStatus));
        waitUntil(() -> text(activity, R.id.TVEaAccountStatus).equals("Nickname: jane_doe"));
        assertEquals("Jane Doe", text(activity, R.id.TVEaDisplayName));
        assertTrue(activity.findViewById(R.id.BTLaunchBattlefieldV).isEnabled());
        ImageView avatar = activity.findViewById(R.id.IDEaAvatar);
        // The avatar loads in the background; the test waits until its bitmap is 96 pixels wide.
        waitUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96);

        // A newly built activity shows the display name right after setup, without any wait.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Jane Doe", text(again, R.id.TVEaDisplayName));
    }

    @Test
    public void aRejectedCodeShowsTheErrorAndLeavesThePanelWaiting() throws Exception {
        ActivityController<MainActivity> main = start();
        EaLoginActivity login = openLogin(main.get());
        WebView webView = webView(login);
        // Feeds the callback URL straight to the client with a code the server rejects; the HTTP
        // 400 body ends up in the toast.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, EaTokenExchangeService.REDIRECT_URI + "?code=bogus");
        waitUntil(login::isFinishing);
        assertEquals("EA token exchange returned HTTP 400: {\"error\":\"invalid_grant: unknown or used code\"}", ShadowToast.getTextOfLatestToast());

        main.pause().resume();
        // The failed exchange leaves the status at the callback step, and the launch button stays
        // disabled with its waiting label.
        assertEquals("Login callback received", text(main.get(), R.id.TVEaAccountStatus));
        assertEquals("PREPARING MAXIMA", text(main.get(), R.id.BTLaunchBattlefieldV));
        assertFalse(main.get().findViewById(R.id.BTLaunchBattlefieldV).isEnabled());
    }

    @Test
    public void theExchangeRejectsIncompleteTokensAndASecondExchangeWhileOneRuns() throws Exception {
        // One-slot arrays let the handler lambda read the body the test sets later and let
        // callbacks hand back results.
        String[] body = {null};
        CountDownLatch release = new CountDownLatch(1);
        // Replaces the server's token endpoint with a handler that blocks until release is counted
        // down.
        ea.server.removeContext("/connect/token");
        ea.server.createContext("/connect/token", (HttpExchange exchange) -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
                // Answers at once.
            }
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        try {
            // The middle part of the access token carries only an exp field.
            String payload = Base64.encodeToString("{\"exp\":1}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            body[0] = "{\"access_token\":\"h." + payload + ".s\",\"refresh_token\":\"r\",\"expires_in\":3600}";
            String[] first = {null};
            exchange(first);
            String[] second = {null};
            exchange(second);
            // Read right after the call returns, so the busy check must answer at once while the
            // first exchange is still blocked.
            assertEquals("EA authentication is already in progress.", second[0]);
            release.countDown();
            waitUntil(() -> first[0] != null);
            // Once released, the first exchange gets a 200, but the token holds no user id.
            assertEquals("Unable to read the EA user ID.", first[0]);

            // Same token without refresh_token, to reach the next check.
            body[0] = "{\"access_token\":\"h." + payload + ".s\",\"expires_in\":3600}";
            String[] noRefresh = {null};
            exchange(noRefresh);
            waitUntil(() -> noRefresh[0] != null);
            assertEquals("EA response did not contain a refresh token.", noRefresh[0]);
            // Neither failure may leave an auth file behind.
            assertFalse(MaximaAuthStore.getAuthTomlFile(context).exists());
        } finally {
            // Restores the normal handler; ea is shared static state, so later tests would
            // otherwise hit the blocking one.
            ea.server.removeContext("/connect/token");
            ea.server.createContext("/connect/token", ea::token);
        }
    }

    @Test
    public void aFailedProfileRequestShowsProfileUnavailableAndKeepsLaunchEnabled() throws Exception {
        // The asserts expect the profile request for this player id to fail, showing a fallback
        // name while launch stays enabled.
        signIn("1000000009");
        MainActivity activity = start().get();
        waitUntil(() -> text(activity, R.id.TVEaAccountStatus).equals("Connected • Profile unavailable"));
        assertEquals("EA account", text(activity, R.id.TVEaDisplayName));
        assertTrue(activity.findViewById(R.id.BTLaunchBattlefieldV).isEnabled());
    }

    /**
     * Stores "signed in as" plus the id on success, or the raw message on error, so a non-null
     * slot means the exchange has answered.
     */
    private void exchange(String[] result) {
        EaTokenExchangeService.exchangeAndSave(context, "code", "verifier", new EaTokenExchangeService.Callback() {
            @Override
            public void onSuccess(String playerId) {
                result[0] = "signed in as " + playerId;
            }

            @Override
            public void onError(String message) {
                result[0] = message;
            }
        });
    }

    private static EaLoginActivity openLogin(MainActivity activity) {
        activity.findViewById(R.id.BTSignInEA).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EaLoginActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent without running it, so the test builds
        // EaLoginActivity from that intent itself.
        return Robolectric.buildActivity(EaLoginActivity.class, intent).setup().get();
    }

    private static WebView webView(EaLoginActivity login) {
        // The WebView is expected as the first child of the content view.
        return (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    }
}

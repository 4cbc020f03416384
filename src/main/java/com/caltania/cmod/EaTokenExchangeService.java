/*
 * Trades an OAuth authorization code and its PKCE verifier for tokens, then writes them to a TOML
 * credentials file. Input checks run on the caller's thread, and a process-wide flag is claimed
 * before any work is queued. The rest runs on one background thread: a POST to the token endpoint,
 * reading the player ID from the access token's JWT payload, and writing the file at the path from
 * MaximaAuthStore.getAuthTomlFile. Results from the worker reach the Callback on the main looper,
 * and the flag is cleared in a finally block so a later call can start.
 */
package com.caltania.cmod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class EaTokenExchangeService {
    /**
     * Token endpoint built from the login manager's base URL; every field below is sent in the
     * form body posted to it.
     */
    private static final String TOKEN_URL = EaLoginManager.BASE_URL + "/connect/token";
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Sent as redirect_uri; in the OAuth code flow this is expected to match the redirect used
     * when the code was issued.
     */
    static final String REDIRECT_URI = "qrc:///html/login_successful.html";

    /**
     * Only one worker thread, so queued exchanges run strictly one after another.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet before work is queued and cleared only in the worker's finally block,
     * so at most one exchange is pending or running.
     */
    private static final AtomicBoolean EXCHANGE_IN_PROGRESS = new AtomicBoolean(false);

    /**
     * Errors from the early checks in exchangeAndSave arrive on the caller's thread; every result
     * from the background work arrives on the main thread.
     */
    public interface Callback {
        void onSuccess(String playerId);

        void onError(String message);
    }

    private EaTokenExchangeService() {
    }

    public static void exchangeAndSave(
            Context context,
            String authorizationCode,
            String pkceCodeVerifier,
            Callback callback) {
        // With no callback there is nowhere to report to, so the call is dropped without touching
        // the in-progress flag.
        if (callback == null) {
            return;
        }

        if (authorizationCode == null || authorizationCode.trim().isEmpty()) {
            callback.onError("Authorization code is missing.");
            return;
        }

        if (pkceCodeVerifier == null || pkceCodeVerifier.trim().isEmpty()) {
            callback.onError("PKCE code verifier is missing.");
            return;
        }

        // Only one caller wins the false-to-true switch; a call made while another is queued or
        // running gets this error at once.
        if (!EXCHANGE_IN_PROGRESS.compareAndSet(false, true)) {
            callback.onError("EA authentication is already in progress.");
            return;
        }

        // Only the application context is captured by the background task.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                TokenResult tokenResult = exchangeAuthorizationCode(
                        authorizationCode.trim(),
                        pkceCodeVerifier.trim());
                String playerId = extractPlayerId(tokenResult.accessToken);
                if (playerId == null || playerId.isEmpty()) {
                    postError(callback, "Unable to read the EA user ID.");
                    return;
                }

                long nowSeconds = System.currentTimeMillis() / 1000L;
                // Expiry is stored 30 s early, e.g. now 1,000,000 with expires_in 3600 gives
                // 1,003,570; expires_in of 20, or a missing value read as 0, clamps to now.
                long expiresAtSeconds = nowSeconds + Math.max(tokenResult.expiresIn - 30L, 0L);
                File authTomlFile = MaximaAuthStore.getAuthTomlFile(appContext);
                writeAuthToml(
                        authTomlFile,
                        playerId,
                        tokenResult.accessToken,
                        tokenResult.refreshToken,
                        expiresAtSeconds);

                // Success is posted only after the credentials file has been fully written.
                MAIN_HANDLER.post(() -> callback.onSuccess(playerId));
            } catch (Exception e) {
                // Network, JSON, base64 and file errors all end here; a blank message is replaced
                // so the callback always gets text.
                String message = e.getMessage();
                if (message == null || message.trim().isEmpty()) {
                    message = "Unable to complete EA authentication.";
                }
                postError(callback, message);
            } finally {
                // Runs on every path, including the early return for a missing player ID, so the
                // next exchange can claim the flag.
                EXCHANGE_IN_PROGRESS.set(false);
            }
        });
    }

    /**
     * Posts a form-encoded request and returns the parsed tokens; throws with status and body on a
     * non-2xx reply, and throws if either token is absent or empty.
     */
    private static TokenResult exchangeAuthorizationCode(String authorizationCode, String pkceCodeVerifier)
            throws Exception {
        URL url = new URL(TOKEN_URL);
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded");

            String body = encodeField("grant_type", "authorization_code") + "&"
                    + encodeField("code", authorizationCode) + "&"
                    + encodeField("code_verifier", pkceCodeVerifier) + "&"
                    + encodeField("client_id", CLIENT_ID) + "&"
                    + encodeField("client_secret", CLIENT_SECRET) + "&"
                    + encodeField("redirect_uri", REDIRECT_URI) + "&"
                    + encodeField("token_format", "JWS");
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // values still match the bytes written.
            connection.setFixedLengthStreamingMode(bodyBytes.length);

            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bodyBytes);
                outputStream.flush();
            }

            int statusCode = connection.getResponseCode();
            // A 2xx body comes from the input stream, anything else from the error stream, which
            // can be null; readText turns null into an empty string.
            InputStream responseStream = statusCode >= HttpURLConnection.HTTP_OK
                    && statusCode < HttpURLConnection.HTTP_MULT_CHOICE
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseText = readText(responseStream);

            if (statusCode < HttpURLConnection.HTTP_OK
                    || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IllegalStateException(
                        "EA token exchange returned HTTP " + statusCode + ": " + responseText);
            }

            JSONObject response = new JSONObject(responseText);
            String accessToken = response.optString("access_token", "");
            String refreshToken = response.optString("refresh_token", "");
            // A missing expires_in reads as 0, which the caller turns into an expiry equal to the
            // write time.
            long expiresIn = response.optLong("expires_in", 0L);

            if (accessToken.isEmpty()) {
                throw new IllegalStateException("EA response did not contain an access token.");
            }
            if (refreshToken.isEmpty()) {
                throw new IllegalStateException("EA response did not contain a refresh token.");
            }

            return new TokenResult(accessToken, refreshToken, expiresIn);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The JWT payload is the second dot-separated segment, in unpadded base64url. Lookup order is
     * nexus.uid, then top-level uid, then sub; returns null for fewer than two segments or when
     * all are empty. Bad base64 or JSON throws to the caller.
     */
    private static String extractPlayerId(String accessToken) throws Exception {
        String[] tokenParts = accessToken.split("\\.");
        if (tokenParts.length < 2) {
            return null;
        }

        // Padding is restored to a whole multiple of four characters before decoding.
        String payloadEncoded = addBase64Padding(tokenParts[1]);
        byte[] payloadBytes = Base64.decode(payloadEncoded, Base64.URL_SAFE | Base64.NO_WRAP);
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));

        JSONObject nexus = payload.optJSONObject("nexus");
        if (nexus != null) {
            String playerId = nexus.optString("uid", "");
            if (!playerId.isEmpty()) {
                return playerId;
            }
        }

        String playerId = payload.optString("uid", "");
        if (!playerId.isEmpty()) {
            return playerId;
        }

        playerId = payload.optString("sub", "");
        return playerId.isEmpty() ? null : playerId;
    }

    private static void writeAuthToml(
            File authTomlFile,
            String playerId,
            String accessToken,
            String refreshToken,
            long expiresAtSeconds) throws Exception {
        // A null parent means there is no directory to create, so nothing is written.
        File parent = authTomlFile.getParentFile();
        if (parent == null) {
            throw new IllegalStateException("Maxima data directory is unavailable.");
        }
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Unable to create the Maxima data directory.");
        }

        // One selected key naming the account, then a single table keyed by player ID with both
        // tokens, the expiry in epoch seconds and the user ID.
        String authToml = "selected = \"" + escapeToml(playerId) + "\"\n\n"
                + "[accounts." + playerId + "]\n"
                + "access_token = \"" + escapeToml(accessToken) + "\"\n"
                + "refresh_token = \"" + escapeToml(refreshToken) + "\"\n"
                + "expires_at = " + expiresAtSeconds + "\n"
                + "user_id = \"" + escapeToml(playerId) + "\"\n";

        // append is false, so the whole file is replaced and only the newest account remains.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(authTomlFile, false), StandardCharsets.UTF_8)) {
            writer.write(authToml);
            writer.flush();
        }
    }

    /**
     * Name and value are each URL-encoded as UTF-8, so a space becomes "+" and "&" or "=" inside a
     * value cannot split the body.
     */
    private static String encodeField(String name, String value) throws Exception {
        return URLEncoder.encode(name, StandardCharsets.UTF_8.name())
                + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private static String readText(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Both resources are closed together; lines are joined with no separator, so a body of
        // "a\nb" comes back as "ab".
        try (InputStream ignored = inputStream;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * A remainder of 2 gets "==" and 3 gets "=", e.g. a 15-character segment gets one "=" to reach
     * 16; 0 and 1 are returned unchanged.
     */
    private static String addBase64Padding(String value) {
        int remainder = value.length() % 4;
        if (remainder == 2) {
            return value + "==";
        }
        if (remainder == 3) {
            return value + "=";
        }
        return value;
    }

    /**
     * Backslashes are doubled first so the ones added before quotes are not doubled again, e.g.
     * a"b\ becomes a\"b\\.
     */
    private static String escapeToml(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void postError(Callback callback, String message) {
        MAIN_HANDLER.post(() -> callback.onError(message));
    }

    /**
     * Token fields from the response; expiresIn is the lifetime in seconds as received.
     */
    private static final class TokenResult {
        private final String accessToken;
        private final String refreshToken;
        private final long expiresIn;

        private TokenResult(String accessToken, String refreshToken, long expiresIn) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }
    }
}

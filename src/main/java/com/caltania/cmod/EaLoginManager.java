package com.caltania.cmod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Starts EA's login page with a PKCE challenge and keeps the verifier, then the authorization code
 * that the login redirect carries, and hands both to EaTokenExchangeService.
 */
public final class EaLoginManager {
    /** EA's accounts address; the system property frostlink.ea.url points it elsewhere. */
    static final String BASE_URL = System.getProperty("frostlink.ea.url", "https://accounts.ea.com");
    private static final String PREFERENCES_NAME = "frostlink_ea_login";
    private static final String CODE_VERIFIER = "code_verifier";
    private static final String AUTHORIZATION_CODE = "authorization_code";
    private static final int BASE64_URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private EaLoginManager() {
    }

    public static void startLogin(Context context) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String verifier = Base64.encodeToString(random, BASE64_URL);
        String challenge;
        try {
            challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)), BASE64_URL);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        preferences(context).edit().putString(CODE_VERIFIER, verifier).apply();

        Uri loginUri = Uri.parse(BASE_URL + "/connect/auth").buildUpon()
                .appendQueryParameter("client_id", EaTokenExchangeService.CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", EaTokenExchangeService.REDIRECT_URI)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build();
        Intent intent = new Intent(context, EaLoginActivity.class);
        intent.setData(loginUri);
        context.startActivity(intent);
    }

    public static String getAuthorizationCode(Context context) {
        return preferences(context).getString(AUTHORIZATION_CODE, null);
    }

    /** Keeps the code that the login redirect carried and exchanges it with the kept verifier. */
    static void completeLogin(Context context, String authorizationCode, EaTokenExchangeService.Callback callback) {
        SharedPreferences preferences = preferences(context);
        preferences.edit().putString(AUTHORIZATION_CODE, authorizationCode).apply();
        EaTokenExchangeService.exchangeAndSave(context, authorizationCode, preferences.getString(CODE_VERIFIER, null), callback);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

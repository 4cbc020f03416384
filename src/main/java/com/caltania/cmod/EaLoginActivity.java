package com.caltania.cmod;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows EA's login page in a WebView and, when it redirects to the login redirect URI, hands its
 * code to EaLoginManager. Finishes once the token exchange answers.
 */
public class EaLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(EaTokenExchangeService.REDIRECT_URI)) return false;
                onRedirect(Uri.parse(url).getQueryParameter("code"));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getDataString());
    }

    private void onRedirect(String code) {
        EaLoginManager.completeLogin(this, code, new EaTokenExchangeService.Callback() {
            @Override
            public void onSuccess(String playerId) {
                finish();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(EaLoginActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}

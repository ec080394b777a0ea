/*
 * Shows the bundled HTML help in a WebView, choosing the EHX or the other help set by the app's
 * current mode. It locks orientation to landscape on tablets and portrait otherwise, and routes
 * both the toolbar's up button and the hardware back key through performBack.
 */
package com.elnelor.mobile.ccpanel;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {

    CCPanelApp myApp;
    WebView myWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (CCPanelApp) getApplication();
        setContentView(R.layout.activity_help);
        myApp.setStatusBarsTheme(this);

        if (myApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = findViewById(R.id.help_toolbar);
        // Without a toolbar in the layout the activity gets no action bar title or up button;
        // after setSupportActionBar the getSupportActionBar calls below return that toolbar's bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.title_activity_help);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        myWebview = findViewById(R.id.help_view);

        WebSettings webSettings = myWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        myWebview.setWebViewClient(new MyWebViewClient());

        // Any mode other than APP_MODE_EHX falls back to the lq_html help set.
        if (myApp.getAppMode() == CCPanelSettings.APP_MODE_EHX)
            myWebview.loadUrl("file:///android_asset/help/ehx_html/default.htm");
        else
            myWebview.loadUrl("file:///android_asset/help/lq_html/default.htm");
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Runs a fixed script after each page load; its returned string reaches
            // onReceiveValue, which ignores it.
            webView.evaluateJavascript("(function() { return 'JavaScript executed successfully.'; })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // JS script result can be handled here, if needed
                        }
                    });
        }
    }

    void performBack() {
        // Calls the superclass directly, so it does not re-enter this class's onBackPressed and
        // loop.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        performBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            performBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Loads the URL from the EXTRA_IN_APP_URL extra in its WebView. When btnOpenInApp is tapped, it
 * returns the WebView's current URL under that same extra with RESULT_OK and closes, so the caller
 * reads both the launch and the result through one key.
 */
package uk.ac.selmenia.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a page from outside the whitelist. Its button hands the current page back to the main
 * screen, which loads it in the app.
 */
public class Activity_InAppBrowser extends AppCompatActivity {

    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        wv = findViewById(R.id.MyLjmuBrowser);
        // The client looks its views up in the layout, so it is built after setContentView.
        wv.setWebViewClient(new InAppBrowserWebViewClient(this, getApplicationContext()));
        wv.loadUrl(getIntent().getStringExtra("EXTRA_IN_APP_URL"));

        Button btnOpenInApp = findViewById(R.id.btnOpenInApp);
        btnOpenInApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // getUrl() is read at tap time, so the page handed back is the one reached by
                // following links in this browser, not the URL it opened with.
                result.putExtra("EXTRA_IN_APP_URL", wv.getUrl());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

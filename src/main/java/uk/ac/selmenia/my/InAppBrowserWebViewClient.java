/*
 * Web view client for the in-app browser; once each page finishes it shows that page's host in a
 * label. The constructor finds the browser WebView and the label in the activity, so that
 * activity's layout must already be set.
 */
package uk.ac.selmenia.my;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URI;

public class InAppBrowserWebViewClient extends WebViewClient {
    public Activity Activity;
    public Context Context;
    private SharedPreferences Prefs;
    private WebView wv;
    TextView UrlLabel;

    public InAppBrowserWebViewClient(Activity parentActivity, Context parentContext) {
        Activity = parentActivity;
        Context = parentContext;
        Prefs = Context.getSharedPreferences(Context.getResources().getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);
        wv = Activity.findViewById(R.id.MyLjmuBrowser);
        UrlLabel = Activity.findViewById(R.id.urlLabel);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        //Set Label
        String domain = "";
        try {
            // A malformed URL throws and a URL with no host gives null, and both leave the label
            // empty.
            domain = URI.create(url).getHost();
        }
        catch (Exception ex) {}
        if (domain == null) domain = "";
        UrlLabel.setText(domain.replace("www.", ""));
    }
}

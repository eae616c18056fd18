/*
 * Drives the app's main WebView: it routes each link a page opens, answers HTTP auth challenges
 * with stored credentials, and swaps the page for a loading overlay while pages load.
 * shouldOverrideUrlLoading sends each URL to one of three places: another app,
 * Activity_InAppBrowser (started with the request code given at construction), or back into the
 * same view with the custom headers. onPageFinished starts a text search whose result arrives in
 * the find listener set in the constructor. A match there clears stored credentials and cookies
 * and returns to Activity_Login. The constructor looks up its views by id, so the activity's
 * layout must already be set.
 */
package uk.ac.selmenia.my;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Several overrides use the older callback signatures, and the pre-Lollipop branch calls the older
 * cookie method, hence the suppression.
 */
@SuppressWarnings("deprecation")
public class MyLjmuWebViewClient extends WebViewClient {

    private static final String TAG = "JMULOG_" + MyLjmuWebViewClient.class.getSimpleName();
    public Activity Activity;
    public Context Context;
    /**
     * Request code passed to every startActivityForResult call that opens the in-app browser.
     */
    private int IN_APP_BROWSER_OPEN_IN_APP_RESULT;
    private Map<String, String> CustomHeaders;
    private WebView wv;
    /**
     * Set by every load error and cleared whenever a page finishes.
     */
    private Boolean Errored;
    private ConnectivityManager connectivityManager;
    /**
     * Fetched afresh on each error and each navigation rather than kept from an earlier check.
     */
    private NetworkInfo activeNetwork;
    private SharedPreferences Prefs;
    private RelativeLayout progBar;
    /**
     * Entries are matched in two ways: as prefixes of scheme-less URLs in
     * shouldOverrideUrlLoading, and by their host part alone in isWhitelistedHost.
     */
    private String[] Whitelist;

    public MyLjmuWebViewClient( Activity activity, Context context, Map<String, String> customHeaders, SharedPreferences prefs, int IN_APP_BROWSER_OPEN_IN_APP_RESULT, String[] whitelist)
    {
        this.Activity = activity;
        this.Context = context;
        this.IN_APP_BROWSER_OPEN_IN_APP_RESULT = IN_APP_BROWSER_OPEN_IN_APP_RESULT ;
        this.CustomHeaders = customHeaders;
        this.Prefs = prefs;
        this.Whitelist = whitelist;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // findViewById returns null when the layout isn't set yet, and the setFindListener call
        // below would then throw.
        wv = this.Activity.findViewById(R.id.MyLjmuWebView);
        progBar = this.Activity.findViewById(R.id.progress_loader);

        // An expired token message on the page means the session is gone: clear stored credentials and return to login.
        wv.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // Any match triggers the logout, even a partial count reported before
                // isDoneCounting is true.
                if (numberOfMatches > 0) {
                    // This file is opened by name here, so it is the one cleared even when a
                    // different Prefs object was passed in.
                    SharedPreferences myPrefs = activity.getSharedPreferences(context.getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);
                    // commit writes synchronously, so each key is gone before the next line runs.
                    myPrefs.edit().remove(context.getString(R.string.SPrefsKey_UN)).commit();
                    myPrefs.edit().remove(context.getString(R.string.SPrefsKey_PW)).commit();
                    myPrefs.edit().remove(context.getString(R.string.SPrefsKey_Cookies)).commit();
                    myPrefs.edit().remove(context.getString(R.string.SPrefsKey_AuthHTML)).commit();

                    // The callback form exists from API 21. Older releases only have the
                    // deprecated synchronous call.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        android.webkit.CookieManager.getInstance().removeAllCookies(null);
                    }
                    else {
                        android.webkit.CookieManager.getInstance().removeAllCookie();
                    }

                    Intent i_login = new Intent(context, Activity_Login.class);
                    // Finishing first keeps the expired page out of the back stack behind the
                    // login screen.
                    activity.finish();
                    wv.getContext().startActivity(i_login);
                }
            }
        });
    }

    @Override
    public void onReceivedLoginRequest (WebView view, String realm, String account, String args){
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        // Credentials are read on every challenge. If Prefs is the file the find listener clears,
        // challenges after a logout are cancelled.
        final String Password = Prefs.getString(Context.getResources().getString(R.string.SPrefsKey_PW), null);
        final String Username = Prefs.getString(Context.getResources().getString(R.string.SPrefsKey_UN), null);
        // Credentials go only to a host that matches a whitelist entry, and only when both values
        // are non-empty. Every other case cancels the challenge.
        if(!isWhitelistedHost(host) || Username == null || Username.isEmpty() || Password == null || Password.isEmpty())
            handler.cancel();
        else
            handler.proceed(Username, Password);
    }

    private boolean isWhitelistedHost(String host) {
        if (host == null || host.isEmpty() || Whitelist == null)
            return false;
        for (String WhiteListedUrl : Whitelist) {
            if (WhiteListedUrl == null)
                continue;
            String entryHost = WhiteListedUrl.replace("http://","").replace("https://","");
            int end = entryHost.indexOf('/');
            if (end >= 0)
                entryHost = entryHost.substring(0, end);
            // The path has already been cut off, so this colon can only start a port.
            end = entryHost.indexOf(':');
            if (end >= 0)
                entryHost = entryHost.substring(0, end);
            // An entry that was only a scheme leaves an empty host, and an empty host never
            // matches.
            if (!entryHost.isEmpty() && entryHost.equalsIgnoreCase(host))
                return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        Errored = true;
        // The view is stopped only when no network is connected or connecting. An error while
        // online leaves the WebView's own handling in place.
        activeNetwork = connectivityManager.getActiveNetworkInfo();
        final Boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!isConnected)
        { wv.stopLoading(); view.stopLoading(); }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The API 23 form forwards to the legacy handler, so both kinds of error go through one
        // path.
        onReceivedError(view,error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses get the same connectivity check. The code, description and URL are
        // not read by the handler, so zero and empty strings are passed.
        onReceivedError(view,0,"","");
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
        // Hide the web view behind the loader while the page loads.
        wv.setVisibility(View.GONE);
        progBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Reveals the page. The result of findAllAsync arrives later in the listener registered in
        // the constructor.
        wv.setVisibility(View.VISIBLE);
        progBar.setVisibility(View.GONE);
        wv.findAllAsync("Lifetime validation failed. The token is expired");
        Errored = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Every path that hands the URL elsewhere hides the loader again before returning. The
        // loadUrl path leaves that to onPageFinished.
        progBar.setVisibility(View.VISIBLE);
        activeNetwork = connectivityManager.getActiveNetworkInfo();
        final Boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();



        // When offline, all routing is skipped and returning false lets the WebView load the URL
        // itself.
        if (isConnected) {

            String targetUrl = "";
            // The decoded copy is used only for the $-format split below. If decoding fails it
            // stays empty, which splits to a single element, so that format never matches.
            try { targetUrl = URLDecoder.decode(url, "UTF-8");} catch (UnsupportedEncodingException ignored) { }

            // With no app to handle the link, the exception is swallowed and the click is still
            // consumed.
            if (url.startsWith("mailto:")) {
                try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) { }
                view.stopLoading();
                progBar.setVisibility(View.GONE);
                return true;
            }
            else
            if (url.startsWith("msteams:")) {
                // First tries to launch the package's main activity. When it isn't installed, the
                // check below hands the msteams: URI itself to ACTION_VIEW.
                final Intent intent = Context.getPackageManager().getLaunchIntentForPackage("com.microsoft.teams");

                if (intent != null) {
                    Activity.startActivity(intent);

                    view.stopLoading();
                    progBar.setVisibility(View.GONE);
                    return true;
                }
            }
            if (url.startsWith("msteams:")) {
                try { view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) { }
                view.stopLoading();
                progBar.setVisibility(View.GONE);
                return true;
            }

            //  If URL is not whitelisted, open it in the in-app browser
            Boolean urlIsWhiteListed = false;
            for (String WhiteListedUrl : Whitelist) {
                String comparisonUrl = url.replace("http://","").replace("https://","");
                // The entry has to end where a host name or path segment ends, so that
                // "my.campus.example" doesn't match "my.campus.example.org".
                if (comparisonUrl.startsWith(WhiteListedUrl) && (comparisonUrl.length() == WhiteListedUrl.length()
                        || WhiteListedUrl.endsWith("/") || "/:?#".indexOf(comparisonUrl.charAt(WhiteListedUrl.length())) >= 0)) {
                    urlIsWhiteListed = true;
                }
            }

            // This check runs before the $-format and maps checks, so those apply only to
            // whitelisted URLs.
            if (!urlIsWhiteListed) {
                view.stopLoading();
                Intent intent_inappbrowser = new Intent(Activity, Activity_InAppBrowser.class);
                intent_inappbrowser.putExtra("EXTRA_IN_APP_URL",url);

                Activity.startActivityForResult(intent_inappbrowser, IN_APP_BROWSER_OPEN_IN_APP_RESULT);
                progBar.setVisibility(View.GONE);
                return true;
            }



            // Allows urls to be opened by other apps, or failing that in the in-app browser.
            // Format used: $myljmu$[action]$packagename$backup_url$
            // e.g. $myljmu$reinstall$com.microsoft.teams$https://install-teams$
            // 'external' opens the given url in the in-app browser without any package lookup.
            String[] urlSplit = targetUrl.split("\\$");

            // A leading '$' makes urlSplit[0] empty, so index 1 is the marker, 2 the action, 3 the
            // package or URL, and 4 the backup URL.
            if (urlSplit.length > 1 && urlSplit[1].equals("myljmu")) {

                if (urlSplit[2].equals("external")) {
                    String url_to_open = urlSplit[3];
                    if (!url_to_open.startsWith("http://")&&!url_to_open.startsWith("https://"))
                        url_to_open = "http://"+url_to_open;

                    Intent intent_inappbrowser = new Intent(Activity, Activity_InAppBrowser.class);
                    intent_inappbrowser.putExtra("EXTRA_IN_APP_URL",url_to_open);

                    Activity.startActivityForResult(intent_inappbrowser, IN_APP_BROWSER_OPEN_IN_APP_RESULT);
                }
                else {

                    // Every action other than "external" takes this branch: launch the package if
                    // it is installed, otherwise open the backup URL in the in-app browser.
                    final Intent intent = Context.getPackageManager().getLaunchIntentForPackage(urlSplit[3]);
                    if (intent == null) {
                        Intent intent_inappbrowser = new Intent(Activity, Activity_InAppBrowser.class);
                        intent_inappbrowser.putExtra("EXTRA_IN_APP_URL", urlSplit[4]);
                        Activity.startActivityForResult(intent_inappbrowser, IN_APP_BROWSER_OPEN_IN_APP_RESULT);
                    } else {
                        Activity.startActivity(intent);
                    }
                }
                view.stopLoading();
                progBar.setVisibility(View.GONE);
                return true;
            }

            // contains matches the text anywhere in the URL, including the query. When the maps
            // package can't be launched, a plain ACTION_VIEW of the URL is used instead.
            if (url.contains("google.com/maps")) {
                Intent gMapsIntent = Context.getPackageManager().getLaunchIntentForPackage("com.google.maps");
                if(gMapsIntent == null) {
                    gMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                Activity.startActivity(gMapsIntent);
                view.stopLoading();
                progBar.setVisibility(View.GONE);
                return true;
            }

            // replace changes every occurrence in the string, not just the leading scheme.
            if (url.contains("http://"))
                url = url.replace("http://","https://");

            // Loaded here with the app's headers, so the WebView itself mustn't load it as well.
            view.loadUrl(url,CustomHeaders);
            return true;
        }
        return false;
    }

    /**
     * Builds a send intent for a single recipient. The message/rfc822 type limits the chooser to
     * mail handlers.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }

}

/*
 * Shows the web portal in a WebView inside a navigation drawer, and handles the portal's
 * downloads, file uploads and permission results. onCreate builds the views, enables cookies,
 * loads the preferences and the allow list, and only then configures the WebView, because
 * ConfigureWebView hands both to the web view client. The first page is the HTML and cookies
 * passed in the starting intent, or the app URL with the headers from getCustomHeaders if that
 * fails. A download without storage permission is parked in
 * FileManager.NonPermittedDownloadRequest and enqueued once code 40 is granted. A pending upload
 * callback is kept in UploadMessages until onActivityResult answers it.
 */
package uk.ac.selmenia.my;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Activity_MyLjmu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private final static String TAG = "JMULOG_Activity_MyLjmu";

    /**
     * Request code for the file chooser started from onShowFileChooser; onActivityResult matches
     * on it.
     */
    final int REQUEST_SELECT_FILE_CODE = 30;
    /**
     * Passed to the web view client; a RESULT_OK reply with this code carries a URL that is loaded
     * back into this WebView.
     */
    final int IN_APP_BROWSER_OPEN_IN_APP_RESULT = 50;
    /**
     * Upload callback for the page's current file chooser; it is answered once and then set to
     * null, so at most one is pending.
     */
    ValueCallback<Uri[]> UploadMessages;
    /**
     * Kept so that location permission results received by the activity can be forwarded to the
     * client that asked for them.
     */
    MyLjmuWebChromeClient chromeClient;
    /**
     * Allow list entries from GetWhitelist, handed to the web view client.
     */
    String[] whitelist;
    WebView wv;
    /**
     * Starting intent; ConfigureWebView reads EXTRA_HTML and EXTRA_COOKIES from it.
     */
    Intent intent;
    SharedPreferences prefs;
    /**
     * Process-wide cookie store that is shared with the WebView.
     */
    CookieManager cookieManager = CookieManager.getInstance();
    DrawerLayout mDrawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        // Must run before the toggle is built, because it sets mDrawerLayout, toolbar and wv.
        BuildView();

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();

        //Enable cookie support
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set for each WebView, so wv must already exist here.
            cookieManager.setAcceptThirdPartyCookies(wv, true);
        }

        //Initialise Prefs storage
        prefs = getSharedPreferences(getResources().getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);

        mDrawerLayout.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        setSupportActionBar(toolbar);

        // Reads prefs, so it has to come after prefs is assigned above.
        whitelist = GetWhitelist(); // Get specific whitelisted websites

        // Uses prefs, whitelist and intent, so it runs last.
        ConfigureWebView();
        wv.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout, stores the drawer, toolbar, navigation view and WebView in fields,
     * shows the version name and wires the buttons.
     */
    private void BuildView() {
        setContentView(R.layout.activity_my_ljmu);

        wv = findViewById(R.id.MyLjmuWebView);
        wv.setBackgroundColor(Color.TRANSPARENT);

        ImageButton btnBack = findViewById(R.id.btnBack);
        Button btnRetry = findViewById(R.id.btnRetry);
        LinearLayout titleBar = findViewById(R.id.titleBar);
        Button btnReportABug = findViewById(R.id.btnReportABug);
        // Adds the underline flag to the flags already set, so the button looks like a link.
        btnReportABug.setPaintFlags(btnReportABug.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView tvVerNo = findViewById(R.id.TvVerNo);
        tvVerNo.setText(BuildConfig.VERSION_NAME);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.nav_view);
        ImageView birdLogoImage = findViewById(R.id.birdLogoImage);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button opens the drawer instead of going back in the page history.
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title bar returns to the home URL and sends the same custom headers
                // as every other app load.
                wv.loadUrl(getString(R.string.AppURL), getCustomHeaders());
            }
        });
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wv.reload();
            }
        });
        btnReportABug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String manufacturer = android.os.Build.MANUFACTURER;
                String model = android.os.Build.MODEL;
                String device = manufacturer + " " + model;
                // Builds a summary of the app and device, e.g. version v1.42 on Android 13 gives
                // "MyCampusv1.42-And13@" followed by the maker and model.
                String serviceNo = "MyCampus" + BuildConfig.VERSION_NAME + "-And" + Build.VERSION.RELEASE + "@" + device;
                String fallbackUrl = "https://helpme.campus.example/#/form/class_name=RequestManagement.Request&lifecycle_name=NewProcess112&object_template_name=NewTemplate336329269&attributes=_ConfigItemRequested-8ca13f06-e23d-4c94-af46-cb2153240451";
                // The form URL without the summary is kept if URL encoding throws.
                String helpMeUrl = fallbackUrl;
                try {
                    helpMeUrl = "https://helpme.campus.example/#/form/class_name=RequestManagement.Request&lifecycle_name=NewProcess112&object_template_name=NewTemplate336329269&attributes=_ConfigItemRequested-8ca13f06-e23d-4c94-af46-cb2153240451,_SummaryShort-" + URLEncoder.encode(serviceNo, "utf-8");
                } catch (Exception ex) {
                }
                // The form opens outside the app through whatever handles a VIEW intent.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpMeUrl));
                startActivity(i);
            }
        });

        //Change bird logo to a christmas themed bird at Christmas time
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) >= 349) {
            birdLogoImage.setImageResource(R.drawable.ic_christmasbirdlogo);
            // Top padding is dropped for the themed image, and the other three sides keep their
            // values.
            birdLogoImage.setPadding(birdLogoImage.getPaddingLeft(),0,birdLogoImage.getPaddingRight(),birdLogoImage.getPaddingBottom());
        }
    }

    /**
     * Turns on the page features, installs the download listener and both clients, and loads the
     * first page.
     */
    private void ConfigureWebView() {
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The page still gets location only through the chrome client's permission prompt.
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        //Handle Files for download
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // DownloadManager runs outside the WebView session, so the page's cookies are
                // copied onto the request below.
                String cookies = CookieManager.getInstance().getCookie(url);
                // Kept when the header is null, has no "=", or the value reduces to nothing
                // usable.
                String fileName = "MyCampus.pdf";
                try {
                    // Only the text after the first "=" is used, up to any further parameter and
                    // without quotes, reduced to its last path segment by baseFileName.
                    String[] parts = contentDisposition.split("=");
                    // E.g. attachment; filename="report 1.pdf"; size=9 gives report 1.pdf, and a
                    // header with no "=" throws on parts[1] and keeps the default.
                    fileName = baseFileName(parts[1].split(";")[0].replace("\"", "").trim(), fileName);
                } catch (Exception ex) {
                }
                request.addRequestHeader("cookie", cookies);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the shared Downloads folder under the chosen name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                if (FileManager.getStoragePermissionGranted(getApplicationContext())) {
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
                } else {
                    // Only one request is parked at a time, so a later download replaces an
                    // earlier one that is still waiting.
                    FileManager.NonPermittedDownloadRequest = request;
                    FileManager.requestStoragePermission(Activity_MyLjmu.this, getApplicationContext());
                }
            }
        });

        //Custom WebViewClient
        wv.setWebViewClient(new MyLjmuWebViewClient(this, getApplicationContext(), getCustomHeaders(), prefs, IN_APP_BROWSER_OPEN_IN_APP_RESULT, whitelist));

        //Custom WebChromeClient
        wv.setWebChromeClient(chromeClient = new MyLjmuWebChromeClient(this, getApplicationContext()) {
            //Support for Android 5.0+, and file uploads
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier chooser that was never answered is cancelled with null before the new
                // callback is stored.
                if (UploadMessages != null) {
                    UploadMessages.onReceiveValue(null);
                    UploadMessages = null;
                }

                UploadMessages = filePathCallback;
                // Builds the intent from the page's accept settings, and then allows several files
                // to be picked.
                Intent intent = fileChooserParams.createIntent();
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(intent,REQUEST_SELECT_FILE_CODE);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown, so the stored
                    // callback is dropped.
                    UploadMessages = null;
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        try {
            String authHTML = intent.getStringExtra("EXTRA_HTML");
            String cookiesString = intent.getStringExtra("EXTRA_COOKIES");

            //Set cookies
            if (cookiesString != null) {
                // Cookies arrive joined by commas, so one cookie value can't hold a comma; each is
                // set for the sign-in path.
                String[] cookies = cookiesString.split(",");
                for (String c : cookies) {
                    cookieManager.setCookie("fs.campus.example/adfs/ls", c);
                }
            }
            // A missing page throws here and falls back to loading the app URL
            Log.i("Sam", "Loading auth HTML, length " + authHTML.length());
            // Loads the passed page with an empty base URL.
            wv.loadDataWithBaseURL("", authHTML, "text/html", "UTF-8", "");
        } catch (Exception ex) {
            // Also reached if setting cookies throws.
            wv.loadUrl(getString(R.string.AppURL), getCustomHeaders());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. On the portal's own hosts it sends the app to the
        // background, and anywhere else it returns to the home URL.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            String url = wv.getUrl();
            if (url.contains("my.campus.example") || url.contains("mydev.campus.example")) {
                moveTaskToBack(true);
            } else {
                wv.loadUrl(getString(R.string.AppURL), getCustomHeaders());
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            wv.loadUrl(getString(R.string.AppURL), getCustomHeaders());
        } else if (id == R.id.nav_logout) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Are you sure you want to sign out?");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Removes the stored username, password, cookies and auth HTML; each commit
                    // writes the removals made on the editor so far.
                    SharedPreferences prefs = Activity_MyLjmu.this.getSharedPreferences(Activity_MyLjmu.this.getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(Activity_MyLjmu.this.getString(R.string.SPrefsKey_UN)).commit();
                    editor.remove(Activity_MyLjmu.this.getString(R.string.SPrefsKey_PW)).commit();
                    editor.remove(Activity_MyLjmu.this.getString(R.string.SPrefsKey_Cookies)).commit();
                    editor.remove(Activity_MyLjmu.this.getString(R.string.SPrefsKey_AuthHTML)).commit();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Clears every WebView cookie; the null callback means completion isn't
                        // reported.
                        CookieManager.getInstance().removeAllCookies(null);
                    } else {
                        CookieManager.getInstance().removeAllCookie();
                    }

                    Activity_MyLjmu.this.startActivity(new Intent(Activity_MyLjmu.this, Activity_Login.class));

                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            // getButton returns the buttons only after the dialog exists, so the colours are set
            // after show.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Handle file chooser result
        if (requestCode == REQUEST_SELECT_FILE_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ArrayList<Uri> results = new ArrayList<>();
                if (data != null && data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results.add(clipData.getItemAt(i).getUri());
                        }
                    }
                } else if (data != null && data.getData() != null) {
                    results.add(data.getData());
                }
                // With no pending callback there is nothing to answer.
                if (UploadMessages == null) return;
                UploadMessages.onReceiveValue(results.toArray(new Uri[0]));
                // Cleared so that the next chooser starts fresh.
                UploadMessages = null;
            }
        }

        // Handle Open in App Result
        else if (requestCode == IN_APP_BROWSER_OPEN_IN_APP_RESULT && resultCode == RESULT_OK) {
            // The URL comes back in EXTRA_IN_APP_URL and is loaded with the custom headers.
            String url = data.getStringExtra("EXTRA_IN_APP_URL");
            wv.loadUrl(url, getCustomHeaders());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 40 is the storage permission for a download. The location permission's
            // code goes on to the chrome client that asked for it. Any other code is ignored.
            case MyLjmuWebChromeClient.FINE_LOCATION_PERMISSION_REQUEST_CODE:
                chromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 40: {
                // An empty results array is treated as a denial and shows the retry dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (FileManager.NonPermittedDownloadRequest != null) {
                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(FileManager.NonPermittedDownloadRequest);
                        Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
                        // Cleared after enqueueing so that a later grant can't enqueue the same
                        // request twice.
                        FileManager.NonPermittedDownloadRequest = null;
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Permission Denied");
                    alertDialogBuilder.setMessage("My Campus needs permission to save files to your device in order to download this file. Would you like to try again or cancel your download?");
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Asks again; the parked request waits until a grant arrives.
                            FileManager.requestStoragePermission(Activity_MyLjmu.this, getApplicationContext());
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            }
            break;
        }
    }

    /**
     * Keeps the text after the last '/' or '\\', e.g. "a/b\\c.pdf" gives "c.pdf". A name with
     * neither keeps all of its text, since -1 + 1 is 0, and "dir/", "." or ".." give the fallback.
     */
    private static String baseFileName(String name, String fallback) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return fallback;
        return base;
    }

    /**
     * A new map is built on each call, so the dark mode header follows the current night mode at
     * load time; the two fixed headers are always sent.
     */
    private Map<String, String> getCustomHeaders() {
        Map<String, String> customHeaders = new HashMap<>();
        // Masks uiMode down to its night bits so that it can be compared with UI_MODE_NIGHT_YES.
        int nightMode = getBaseContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            customHeaders.put("MyLjmuDarkMode", "true");
        }
        customHeaders.put("MyLjmuApp001", "true");
        customHeaders.put("MyLjmuDeviceType", "android");
        return customHeaders;
    }

    /**
     * A missing or empty preference falls back to the default string. The text is split on commas
     * without trimming, e.g. "a.example,b.example" gives two entries, and prefs must be set before
     * the call.
     */
    public String[] GetWhitelist() {
        String whitelistPref = prefs.getString(getString(R.string.SPrefsKey_Whitelist), null);
        if (whitelistPref == null || whitelistPref.isEmpty()) whitelistPref = getString(R.string.default_whitelist);
        return whitelistPref.split(",");
    }
}

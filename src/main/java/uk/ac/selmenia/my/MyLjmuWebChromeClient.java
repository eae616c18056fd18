/*
 * Handles location prompts and console output for the main WebView. On Android M and up without
 * fine location permission, a prompt stores its origin and callback and asks the system, after a
 * rationale dialog when one is due. The host activity must forward results with code 10 to
 * onRequestPermissionsResult so the stored callback gets its answer. The constructor finds the
 * main WebView, so the activity's layout must already be set.
 */
package uk.ac.selmenia.my;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyLjmuWebChromeClient extends WebChromeClient implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Shared with the activity's permission switch, which forwards this code here.
     */
    static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 10;
    private WebView wv;
    /**
     * The pending prompt's callback and origin; only the latest prompt is kept.
     */
    private GeolocationPermissions.Callback mGeoLocationCallback = null;
    private String mGeoLocationRequestOrigin = null;

    public Context Context;
    public Activity Activity;

    public MyLjmuWebChromeClient(Activity parentActivity, Context parentContext) {
        Context = parentContext;
        Activity = parentActivity;
        wv = Activity.findViewById(R.id.MyLjmuWebView);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                mGeoLocationRequestOrigin = origin;
                mGeoLocationCallback = callback;
                // True when the user has refused before, so the reason is shown before the system
                // asks again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.Activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(this.Activity)
                            .setMessage("We'd like to access your location to provide travel times to each location.")
                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MyLjmuWebChromeClient.this.Activity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            FINE_LOCATION_PERMISSION_REQUEST_CODE);
                                }
                            }).show();
                } else {
                    ActivityCompat.requestPermissions(this.Activity, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            FINE_LOCATION_PERMISSION_REQUEST_CODE);
                }
                // Returns without answering, and the callback waits for the permission result.
                return;
            }
        }
        // The permission is already held, or isn't asked for below Android M: the page gets it now.
        callback.invoke(origin, true, true);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("WebView", consoleMessage.message());
        // Returning true marks the message as handled once it has been logged.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == FINE_LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty results array counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mGeoLocationCallback != null) {
                    // Allows the origin and keeps the decision; the reload lets the page ask for
                    // location again now that it is allowed.
                    mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, true, true);
                    wv.reload();
                }
            } else {
                if (mGeoLocationCallback != null) {
                    // Denies without keeping the decision, so the page can prompt again later.
                    mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, false, false);
                }
            }
        }
    }
}

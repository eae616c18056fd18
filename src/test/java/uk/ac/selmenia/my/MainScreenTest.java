/*
 * Robolectric tests of Activity_MyLjmu, the main screen. Each test starts it with the whitelist
 * already stored, then drives its WebView client, chrome client, download listener, drawer,
 * buttons and menu directly. Checks are made on what the shadows record: the last URL and headers
 * loaded, the activities started, dialogs and toasts, and what SharedPreferences and CookieManager
 * still hold. The private helpers play the system's part: tap answers the latest dialog,
 * answerPermission answers the latest permission request, slide runs the drawer animation,
 * loadedAfter isolates the load one action causes, and install makes a package launchable.
 */
package uk.ac.selmenia.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The test expects this to be the URL the main screen opens when no page is handed over, and
     * builds the download and cookie URLs from it.
     */
    private static final String APP_URL = "https://my.campus.example/";
    /**
     * Expected on every load of an app page; Map equality compares entries, so header order does
     * not matter.
     */
    private static final Map<String, String> HEADERS = Map.of("MyLjmuApp001", "true", "MyLjmuDeviceType", "android");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that Activity_Login writes, so storeSignIn and signInForgotten see
     * exactly what the app stores and clears.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);
    private Activity_MyLjmu main;
    private ShadowActivity screen;
    private WebView wv;
    private WebViewClient client;

    @Before
    public void openMainScreen() {
        // The whitelist as the splash screen stores it from the campus server.
        prefs.edit().putString(app.getString(R.string.SPrefsKey_Whitelist), SignInTest.SERVED_WHITELIST).commit();
        // Created only after the whitelist is committed, so the screen finds it when it is
        // created; setupActivity runs the activity through create, start and resume.
        main = Robolectric.setupActivity(Activity_MyLjmu.class);
        screen = shadowOf(main);
        wv = main.findViewById(R.id.MyLjmuWebView);
        // The client is taken from the WebView's shadow so that tests can call its callbacks as
        // the WebView would.
        client = shadowOf(wv).getWebViewClient();
    }

    /**
     * Writes the same four values a successful sign-in stores, plus a session cookie for APP_URL,
     * so a test can check that each one is later removed.
     */
    private void storeSignIn() {
        prefs.edit().putString(app.getString(R.string.SPrefsKey_UN), "student1").putString(app.getString(R.string.SPrefsKey_PW), "Campus123")
                .putString(app.getString(R.string.SPrefsKey_Cookies), "CampusAuth=1,").putString(app.getString(R.string.SPrefsKey_AuthHTML), "<html/>").commit();
        CookieManager.getInstance().setCookie(APP_URL, "CampusSession=1");
    }

    /**
     * True only when all four keys are gone and no cookie remains for APP_URL; clearing only some
     * of them gives false.
     */
    private boolean signInForgotten() {
        return !prefs.contains(app.getString(R.string.SPrefsKey_UN)) && !prefs.contains(app.getString(R.string.SPrefsKey_PW))
                && !prefs.contains(app.getString(R.string.SPrefsKey_Cookies)) && !prefs.contains(app.getString(R.string.SPrefsKey_AuthHTML))
                && CookieManager.getInstance().getCookie(APP_URL) == null;
    }

    /**
     * Calls the navigation handler directly with the menu item, as a tap in the drawer would,
     * without opening the drawer.
     */
    private void select(int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog. Idling afterwards lets anything the
     * click posted run before the caller checks.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer slide, as the frames that draw it would. */
    private static void slide(DrawerLayout drawer) {
        // Five 300 ms steps give 1.5 s of looper time, and computeScroll moves the drawer on at
        // each step, so it settles fully open or fully closed.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            drawer.computeScroll();
        }
    }

    /** Answers the permission that the app asked for last, the way the system does. */
    private void answerPermission(int result) {
        // Under Robolectric a permission request is recorded as an activity started for result,
        // with the permission names in its intent; reading it here also takes it off that queue.
        Intent request = screen.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only a grant changes the app's permission state, so later checks agree with the answer;
        // a denial leaves the state unchanged.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Replies with the extras the system's permission screen uses, one result for the request,
        // so the activity receives it like the system's own reply.
        screen.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loadedAfter(Runnable action) {
        // Loading about:blank first means an action that loads nothing returns about:blank rather
        // than a page from an earlier step.
        wv.loadUrl("about:blank");
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(wv).getLastLoadedUrl();
    }

    private static void install(String packageName) throws Exception {
        // Registers a MAIN/LAUNCHER activity for the package in the shadow package manager, so a
        // launch intent can be resolved for it.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void opensTheHandedOverPageWithItsCookiesElseTheAppUrl() {
        assertEquals(APP_URL, shadowOf(wv).getLastLoadedUrl());
        assertEquals(HEADERS, shadowOf(wv).getLastAdditionalHttpHeaders());
        assertEquals("v1.42", ((TextView) main.findViewById(R.id.TvVerNo)).getText().toString());
        // The expected logo depends on today's day of year, so the check follows the calendar
        // rather than one fixed drawable.
        int logo = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) >= 349 ? R.drawable.ic_christmasbirdlogo : R.drawable.ic_birdlogo;
        assertEquals(logo, shadowOf(((ImageView) main.findViewById(R.id.birdLogoImage)).getDrawable()).getCreatedFromResId());

        // A hand-back from sign-in: EXTRA_HTML is expected to load as page data. The
        // comma-separated EXTRA_COOKIES are expected to be set for the sign-in host and read back
        // as "A=1; B=2", with no empty cookie from the trailing comma.
        Intent signedIn = new Intent(app, Activity_MyLjmu.class).putExtra("EXTRA_HTML", "<p>hand-back</p>").putExtra("EXTRA_COOKIES", "A=1,B=2,");
        WebView handed = Robolectric.buildActivity(Activity_MyLjmu.class, signedIn).setup().get().findViewById(R.id.MyLjmuWebView);
        assertEquals("<p>hand-back</p>", shadowOf(handed).getLastLoadDataWithBaseURL().data);
        assertEquals("A=1; B=2", CookieManager.getInstance().getCookie("https://fs.campus.example/adfs/ls"));

        // The night qualifier only affects activities created after it, so only this third screen
        // is expected to send the dark-mode header as "true".
        RuntimeEnvironment.setQualifiers("+night");
        WebView night = Robolectric.setupActivity(Activity_MyLjmu.class).findViewById(R.id.MyLjmuWebView);
        assertEquals("true", shadowOf(night).getLastAdditionalHttpHeaders().get("MyLjmuDarkMode"));
    }

    @Test
    public void drawerTitleBarRetryAndBack() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // btnBack opens the drawer rather than going back, and a back press then closes the open
        // drawer.
        main.findViewById(R.id.btnBack).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The home item and the title bar each load APP_URL again, while Retry reloads the current
        // page through reload().
        assertEquals(APP_URL, loadedAfter(() -> select(R.id.nav_home)));
        assertEquals(APP_URL, loadedAfter(() -> main.findViewById(R.id.titleBar).performClick()));
        main.findViewById(R.id.btnRetry).performClick();
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        // From about:blank, back loads APP_URL and keeps the task in front. On a
        // mydev.campus.example page, back moves the task to the background and loads nothing.
        assertEquals(APP_URL, loadedAfter(main::onBackPressed));
        assertFalse(screen.isTaskMovedToBack());
        wv.loadUrl("https://mydev.campus.example/news");
        main.onBackPressed();
        assertTrue(screen.isTaskMovedToBack());
        assertEquals("https://mydev.campus.example/news", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void signOutAsksFirstThenForgetsTheSignIn() {
        storeSignIn();
        select(R.id.nav_logout);
        // Cancelling keeps the stored sign-in and starts no screen.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(signInForgotten());
        assertNull(screen.getNextStartedActivity());

        select(R.id.nav_logout);
        // Confirming clears all four stored values and the cookie, then starts Activity_Login.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(signInForgotten());
        assertEquals(Activity_Login.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportABugOpensTheHelpFormWithTheDeviceSummary() {
        main.findViewById(R.id.btnReportABug).performClick();
        // Only the start and end of the form URL are checked. The end holds the device summary in
        // URL-encoded form, with '@' as %40 and spaces as '+'.
        Intent form = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertTrue(form.getDataString().startsWith("https://helpme.campus.example/#/form/"));
        assertTrue(form.getDataString().endsWith(",_SummaryShort-MyCampusv1.42-And15%40robolectric+robolectric"));
    }

    @Test
    public void linksGoWhereTheirKindBelongs() throws Exception {
        // Each link is handled here (true), so the WebView doesn't load it a second time itself.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://my.campus.example/timetable"));
        // An http link on a whitelisted host loads in this WebView, rewritten to https and sent
        // with the app headers.
        assertEquals("https://my.campus.example/timetable", shadowOf(wv).getLastLoadedUrl());
        assertEquals(HEADERS, shadowOf(wv).getLastAdditionalHttpHeaders());

        // mailto and msteams links are started as intents that carry the link unchanged as their
        // data.
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:help@campus.example"));
        assertEquals("mailto:help@campus.example", screen.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "msteams:/l/chat/0/0"));
        assertEquals("msteams:/l/chat/0/0", screen.getNextStartedActivity().getDataString());
        // With no app for them, these links are dropped, not a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:help@campus.example"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "msteams:/l/chat/0/0"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // This link matches the whitelist entry that has a path, yet it is expected to go out as
        // an intent rather than load in the page.
        client.shouldOverrideUrlLoading(wv, "https://www.google.com/maps/place/Campus");
        assertEquals("https://www.google.com/maps/place/Campus", screen.getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(wv, "https://my.campus.example/$myljmu$external$www.example.org/a$");
        assertEquals("http://www.example.org/a", screen.getNextStartedActivity().getStringExtra("EXTRA_IN_APP_URL"));
        // The same marker percent-encoded as %24 is recognised. With the named package not
        // installed, the open command falls back to the in-app browser at the given URL.
        client.shouldOverrideUrlLoading(wv, "https://my.campus.example/%24myljmu%24open%24com.microsoft.teams%24https://teams.example/get%24");
        assertEquals("https://teams.example/get", screen.getNextStartedActivity().getStringExtra("EXTRA_IN_APP_URL"));
        // Once the package has a launcher activity, both the open command and an msteams link
        // start that package instead.
        install("com.microsoft.teams");
        client.shouldOverrideUrlLoading(wv, "https://my.campus.example/$myljmu$open$com.microsoft.teams$https://teams.example/get$");
        assertEquals("com.microsoft.teams", screen.getNextStartedActivity().getComponent().getPackageName());
        client.shouldOverrideUrlLoading(wv, "msteams:/l/chat/0/0");
        assertEquals("com.microsoft.teams", screen.getNextStartedActivity().getComponent().getPackageName());

        // With no active network, a whitelisted link loads nothing and a mailto link starts
        // nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("about:blank", loadedAfter(() -> client.shouldOverrideUrlLoading(wv, "https://my.campus.example/timetable")));
        client.shouldOverrideUrlLoading(wv, "mailto:help@campus.example");
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void outsideLinksOpenTheInAppBrowserWhichCanHandThemBack() {
        // my.campus.example.org only begins with a whitelisted host, and it still goes to the
        // in-app browser, so host matching is more than a prefix test.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://my.campus.example.org/news"));
        assertEquals("https://my.campus.example.org/news", screen.getNextStartedActivityForResult().intent.getStringExtra("EXTRA_IN_APP_URL"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://www.example.org/news"));
        Intent opened = screen.getNextStartedActivityForResult().intent;
        // Sending a link to the in-app browser leaves the main screen's loader hidden.
        assertEquals(View.GONE, main.findViewById(R.id.progress_loader).getVisibility());
        Activity_InAppBrowser browser = Robolectric.buildActivity(Activity_InAppBrowser.class, opened).setup().get();
        WebView page = browser.findViewById(R.id.MyLjmuBrowser);
        assertEquals("https://www.example.org/news", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.example.org/news");
        assertEquals("example.org", ((TextView) browser.findViewById(R.id.urlLabel)).getText().toString());

        browser.findViewById(R.id.btnOpenInApp).performClick();
        assertTrue(browser.isFinishing());
        // The browser's result is delivered to the main screen by hand, as the system would
        // deliver it, and the page then loads there with the app headers.
        String loaded = loadedAfter(() -> screen.receiveResult(opened, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent()));
        assertEquals("https://www.example.org/news", loaded);
        assertEquals(HEADERS, shadowOf(wv).getLastAdditionalHttpHeaders());

        Activity_InAppBrowser again = Robolectric.buildActivity(Activity_InAppBrowser.class, opened).setup().get();
        // Leaving by back sets no result, so the main screen loads nothing.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals("about:blank", loadedAfter(() -> screen.receiveResult(opened, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent())));
    }

    @Test
    public void downloadsWaitForTheStoragePermission() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        CookieManager.getInstance().setCookie(APP_URL, "CampusSession=1");
        // Without the storage permission, a download is not enqueued; the screen asks for the
        // permission with request code 40 instead.
        shadowOf(wv).getDownloadListener().onDownloadStart(APP_URL + "files/1", "", null, "application/pdf", 10);
        assertEquals(40, screen.getLastRequestedPermission().requestCode);

        // After a denial, a dialog offers to ask again. Its positive button asks once more; its
        // negative gives up, leaving nothing enqueued and no further request.
        answerPermission(PackageManager.PERMISSION_DENIED);
        tap(AlertDialog.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_DENIED);
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(0, downloads.getRequestCount());

        shadowOf(wv).getDownloadListener().onDownloadStart(APP_URL + "files/1", "", null, "application/pdf", 10);
        // The grant is answered, then onRequestPermissionsResult is called directly with code 40,
        // after which the parked request becomes the first one enqueued.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(40, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request parked = downloads.getRequest(0);
        // With no content disposition, the file is named MyCampus.pdf, and the page's session
        // cookie goes along as a cookie header.
        assertTrue(shadowOf(parked).getDestination().toString().endsWith("/MyCampus.pdf"));
        assertTrue(shadowOf(parked).getRequestHeaders().contains(Pair.create("cookie", "CampusSession=1")));

        // The permission is now held, so this download is enqueued at once under the filename from
        // its content disposition, with a toast.
        shadowOf(wv).getDownloadListener().onDownloadStart(APP_URL + "files/2", "", "attachment; filename=\"timetable.pdf\"; size=10", "application/pdf", 10);
        assertEquals(2, downloads.getRequestCount());
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().toString().endsWith("/timetable.pdf"));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLocationRequestsAreAnsweredThroughThePermission() {
        MyLjmuWebChromeClient chrome = (MyLjmuWebChromeClient) shadowOf(wv).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow);

        // The first prompt asks for fine location with the chrome client's request code, and a
        // denial answers the page false.
        chrome.onGeolocationPermissionsShowPrompt(APP_URL, page);
        assertEquals(MyLjmuWebChromeClient.FINE_LOCATION_PERMISSION_REQUEST_CODE, screen.getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // When a rationale is due, a dialog comes first, and no request is made until its neutral
        // button is tapped.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome.onGeolocationPermissionsShowPrompt(APP_URL, page);
        assertNull(screen.getNextStartedActivityForResult());
        tap(AlertDialog.BUTTON_NEUTRAL);
        // A grant answers the page true and reloads the WebView once.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // With the permission held, a later prompt is answered true as well, giving three answers
        // in order.
        chrome.onGeolocationPermissionsShowPrompt(APP_URL, page);
        assertEquals(List.of(APP_URL + " false", APP_URL + " true", APP_URL + " true"), answers);
    }

    @Test
    public void fileChooserAnswersThePageOnceForEachPick() {
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        ClipData both = ClipData.newRawUri("", one);
        both.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(both);
        // Three picks in turn: one uri as data, two uris in ClipData, and a cancel with no data.
        Intent[] picks = {new Intent().setData(one), several, null};
        for (Intent pick : picks) {
            // A new chooser opens each round, and answers::add records every call, so a repeated
            // answer would show up as an extra entry.
            chrome.onShowFileChooser(wv, answers::add, params);
            Intent picker = screen.getNextStartedActivityForResult().intent;
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            screen.receiveResult(picker, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, pick);
        }
        // One answer per pick: the single uri, both clip uris in order, and an empty array rather
        // than null for the cancel.
        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[]{one}, answers.get(0));
        assertArrayEquals(new Uri[]{one, two}, answers.get(1));
        assertArrayEquals(new Uri[0], answers.get(2));
    }

    @Test
    public void httpSignInPromptsGetStoredCredentialsOnlyOnWhitelistedHosts() {
        List<String> answers = new ArrayList<>();
        HttpAuthHandler prompt = new HttpAuthHandler() {
            public void proceed(String username, String password) { answers.add(username + ":" + password); }
            public void cancel() { answers.add("cancel"); }
        };
        // Nothing is stored yet, so the first prompt is cancelled.
        client.onReceivedHttpAuthRequest(wv, prompt, "my.campus.example", "campus");
        storeSignIn();
        client.onReceivedHttpAuthRequest(wv, prompt, "my.campus.example", "campus");
        client.onReceivedHttpAuthRequest(wv, prompt, "www.example.org", "campus");
        assertEquals(List.of("cancel", "student1:Campus123", "cancel"), answers);
    }

    @Test
    public void anExpiredTokenOnThePageSignsOut() {
        storeSignIn();
        // Finishing a page sets a find listener on the WebView; the test reads it from the
        // mFindListener field and calls it as the WebView would.
        client.onPageFinished(wv, APP_URL);
        WebView.FindListener found = ReflectionHelpers.getField(wv, "mFindListener");
        // Zero matches leaves the screen open. A finished search with one match signs out, forgets
        // every stored value and starts Activity_Login.
        found.onFindResultReceived(0, 0, true);
        assertFalse(main.isFinishing());
        found.onFindResultReceived(0, 1, true);
        assertTrue(main.isFinishing());
        assertTrue(signInForgotten());
        assertEquals(Activity_Login.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLoaderCoversThePageWhileItLoads() {
        View loader = main.findViewById(R.id.progress_loader);
        // While a page loads, the WebView is hidden and the loader shows; when loading finishes,
        // they swap back.
        client.onPageStarted(wv, APP_URL, null);
        assertEquals(View.GONE, wv.getVisibility());
        assertEquals(View.VISIBLE, loader.getVisibility());
        client.onPageFinished(wv, APP_URL);
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals(View.GONE, loader.getVisibility());
    }
}

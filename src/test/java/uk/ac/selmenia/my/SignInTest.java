/*
 * Robolectric tests of the splash, sign-in and password-expired screens against the CampusServer,
 * which is started before each test. countTasks lets Start.next wait for TaskAuthenticate's
 * background work. Each step can then type, tap, and get back the activity that opened, or null
 * when the screen only showed a message.
 */
package uk.ac.selmenia.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import campus.CampusServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The whitelist that the stand-in campus server serves, from stubs/whitelist.csv. */
    static final String SERVED_WHITELIST = "my.campus.example,mydev.campus.example,fs.campus.example,www.google.com/maps";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);

    @Before
    public void startCampusServer() throws Exception {
        CampusServer.start();
        // Must run before any sign-in, or settle cannot tell when the background request has
        // finished.
        Start.countTasks();
    }

    /**
     * Returns the activity the tap started, or null when the tap only showed a toast.
     */
    private static Activity signIn(Activity_Login login, String username, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return Start.next(login);
    }

    @Test
    public void splashStoresTheServedWhitelistAndOpensSignIn() {
        assertTrue(Start.next(Robolectric.setupActivity(Activity_Splash.class)) instanceof Activity_Login);
        assertEquals(SERVED_WHITELIST, prefs.getString(app.getString(R.string.SPrefsKey_Whitelist), null));
    }

    @Test
    public void signInAnswersEachKindOfAccount() throws Exception {
        Activity_Login login = Robolectric.setupActivity(Activity_Login.class);
        // A blank password is refused before any request, so no screen opens.
        assertNull(signIn(login, "student1", ""));
        assertEquals("Please enter your username and password", ShadowToast.getTextOfLatestToast());
        assertNull(signIn(login, "student1", "Summer2020"));
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        // This account is served with an expired password, so its sign-in opens
        // Activity_PasswordExpired.
        assertTrue(signIn(login, "student2", "Winter2019") instanceof Activity_PasswordExpired);

        // The server is stopped for one sign-in only and restarted in finally, so the rest of the
        // test can still reach it even if the assertion fails.
        CampusServer.stop();
        try {
            assertNull(signIn(Robolectric.setupActivity(Activity_Login.class), "student1", "Campus123"));
        } finally {
            CampusServer.start();
        }
        assertEquals("Cannot reach the sign-in server", ShadowToast.getTextOfLatestToast());
        // A failed sign-in stores nothing.
        assertNull(prefs.getString(app.getString(R.string.SPrefsKey_UN), null));
        // A first page with no sign-in form is a failure too.
        assertFalse(new TaskAuthenticate().doInBackground("https://my.campus.example/whitelist.csv", "student1", "Campus123").getSuccess());

        // On success, the main screen gets the page holding the SAMLResponse field as data, the
        // auth cookie is set for the sign-in host, and the username is stored.
        Activity main = signIn(Robolectric.setupActivity(Activity_Login.class), "student1", "Campus123");
        assertTrue(main instanceof Activity_MyLjmu);
        assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.MyLjmuWebView)).getLastLoadDataWithBaseURL().data.contains("name=\"SAMLResponse\""));
        assertTrue(CookieManager.getInstance().getCookie("https://fs.campus.example/adfs/ls").startsWith("CampusAuth="));
        assertEquals("student1", prefs.getString(app.getString(R.string.SPrefsKey_UN), null));

        // With the account stored, the sign-in screen signs in without typing.
        assertTrue(Start.next(Robolectric.setupActivity(Activity_Login.class)) instanceof Activity_MyLjmu);
    }

    @Test
    public void passwordExpiredScreenLeadsBackToSignInOrToTheAccountSite() {
        Activity_PasswordExpired screen = Robolectric.setupActivity(Activity_PasswordExpired.class);
        // The account button hands the account site to another app; the back-to-login button
        // starts the sign-in screen and finishes this one.
        screen.findViewById(R.id.btnGoToMyAccount).performClick();
        assertEquals("https://myaccount.campus.example/", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.btnBackToLogin).performClick();
        assertTrue(Start.next(screen) instanceof Activity_Login);
        assertTrue(screen.isFinishing());
    }
}

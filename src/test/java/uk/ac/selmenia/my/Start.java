/*
 * Walks the app from Activity_Splash, printing each screen's visible text and following every
 * activity it starts until one starts none. countTasks, settle and next are shared with the other
 * tests. Background tasks are counted, settle idles the main thread until they finish, and next
 * builds the activity that was started.
 */
package uk.ac.selmenia.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

import campus.CampusServer;

/**
 * The app's start, as its launcher does it: Activity_Splash under Robolectric, with the stand-in
 * campus server of stubs/ up, following each activity that opens and printing what each screen
 * shows. Given -Dusername and -Dpassword, it types them into the sign-in screen and taps Sign in.
 * The tests go from screen to screen through next() the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CampusServer.start();
        countTasks();
        // Cleared after typing, so a later return to the sign-in screen, such as from the
        // password-expired screen, is not typed into again.
        String username = System.getProperty("username");
        Activity screen = Robolectric.setupActivity(Activity_Splash.class);
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            if (screen instanceof Activity_Login && username != null) {
                System.out.println("-- typing " + username + " and a password, then tapping Sign in");
                ((EditText) screen.findViewById(R.id.etUsername)).setText(username);
                ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.btnSignIn).performClick();
                username = null;
            }
            // next returns null when the screen started nothing or handed off to another app,
            // which ends the loop.
            screen = next(screen);
            // The last toast explains why the walk stopped, for example wrong credentials.
            if (screen == null && ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("-- message: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /**
     * The number of tasks handed to the executor that have not yet finished.
     */
    private static final AtomicInteger running = new AtomicInteger();

    /** Counts the app's background tasks, which still run on AsyncTask's own executor, so that settle() knows when they are done. */
    static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed over and counted down in finally, so a task that
            // throws still lets settle stop waiting.
            running.incrementAndGet();
            // Tasks run one at a time off the main thread, so their results arrive as posts that
            // settle must idle through.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try { task.run(); } finally { running.decrementAndGet(); }
            });
        });
    }

    /** Lets the app's background tasks finish and post their results to the main thread. */
    static void settle() {
        // At most 1000 rounds of 10 ms, about 10 seconds, after which it returns anyway; each
        // round runs whatever the tasks have posted to the main thread.
        for (int i = 0; i < 1000 && running.get() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        // The last task can post its onPostExecute just before it is counted down, so one final
        // idle delivers that post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Once settled, opens the activity that the given one started, as the system would; else null. */
    static Activity next(Activity from) {
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent without a component is meant for another app, so it is reported and ends the
        // walk.
        if (intent == null || intent.getComponent() == null) {
            if (intent != null) System.out.println("-- hands " + intent.getData() + " to another app");
            return null;
        }
        try {
            // The activity class is loaded by name from the intent and built with that intent, so
            // it reads its extras just as when the system starts it.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) view);
            String data = page.getLastLoadDataWithBaseURL() == null ? null : page.getLastLoadDataWithBaseURL().data;
            // Page data is cut to its first 160 characters; when no data was loaded, the last URL
            // is shown instead.
            System.out.println("[page] " + (data == null ? page.getLastLoadedUrl() : data.substring(0, Math.min(160, data.length())) + "..."));
        } else if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

/*
 * Starts a background update of the allow list, then opens the login screen and finishes at once,
 * so it never waits for the download to end.
 */
package uk.ac.selmenia.my;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Activity_Splash extends AppCompatActivity {

    private final static String TAG = "JMULOG_Activity_Splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        new TaskUpdateWhitelist(getApplicationContext()).execute("https://my.campus.example/whitelist.csv");

        startActivity(new Intent(this, Activity_Login.class));
        finish();
    }
}

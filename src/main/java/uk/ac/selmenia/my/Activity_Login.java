/*
 * Signs in with typed or stored credentials by running TaskAuthenticate against R.string.AppURL,
 * then sorts the returned page into four outcomes: server unreachable, password expired, accepted,
 * or wrong credentials. Only the accepted case writes anything. It stores the credentials, the
 * cookie string and the page, starts Activity_MyLjmu with the page and cookies as extras, and
 * finishes. onCreate signs in at once whenever both stored values exist, so a returning user
 * passes straight through this screen.
 */
package uk.ac.selmenia.my;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.jsoup.Jsoup;

/**
 * Signs in against the campus sign-in server, with the stored username and password when there
 * are some, and hands the returned page and cookies to the main screen.
 */
public class Activity_Login extends AppCompatActivity {

    SharedPreferences prefs;
    EditText etUsername;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = getSharedPreferences(getString(R.string.SPrefsKey_MyLJMU), Context.MODE_PRIVATE);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        Button btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignIn(etUsername.getText().toString(), etPassword.getText().toString());
            }
        });

        // Sign-out and session expiry remove these, so stored ones are still good to use.
        String username = prefs.getString(getString(R.string.SPrefsKey_UN), null);
        String password = prefs.getString(getString(R.string.SPrefsKey_PW), null);
        // Both values are needed; with only one stored, the form waits for typing.
        if (username != null && password != null) {
            SignIn(username, password);
        }
    }

    private void SignIn(final String username, final String password) {
        // Neither argument is null here: the button passes EditText text, and the stored path
        // checks for null first. Blank input shows a toast and starts no task, so SignInTest sees
        // no next screen.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter your username and password", Toast.LENGTH_LONG).show();
            return;
        }
        // The request runs in the background, and onPostExecute runs back on the main thread,
        // where the toasts, preferences and startActivity are used.
        new TaskAuthenticate() {
            @Override
            protected void onPostExecute(AuthenticateResponse response) {
                // SignInTest shows getSuccess() is false both when the server cannot be reached
                // and when the first page has no sign-in form.
                if (!response.getSuccess()) {
                    Toast.makeText(getApplicationContext(), "Cannot reach the sign-in server", Toast.LENGTH_LONG).show();
                } else if (response.getHTML().contains("password has expired")) {
                    startActivity(new Intent(Activity_Login.this, Activity_PasswordExpired.class));
                    // Finished because the password-expired screen opens a new sign-in screen.
                    finish();
                } else if (!Jsoup.parse(response.getHTML()).select("input[name=SAMLResponse]").isEmpty()) {
                    // commit() writes before returning, so the stored sign-in is in place before
                    // Activity_MyLjmu or a later sign-in screen reads it.
                    prefs.edit()
                            .putString(getString(R.string.SPrefsKey_UN), username)
                            .putString(getString(R.string.SPrefsKey_PW), password)
                            .putString(getString(R.string.SPrefsKey_Cookies), response.getAuthCookiesString())
                            .putString(getString(R.string.SPrefsKey_AuthHTML), response.getHTML())
                            .commit();
                    Intent intent = new Intent(Activity_Login.this, Activity_MyLjmu.class);
                    intent.putExtra("EXTRA_HTML", response.getHTML());
                    intent.putExtra("EXTRA_COOKIES", response.getAuthCookiesString());
                    startActivity(intent);
                    // Finishing removes the sign-in screen from the back stack.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Wrong username or password", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(getString(R.string.AppURL), username, password);
    }
}

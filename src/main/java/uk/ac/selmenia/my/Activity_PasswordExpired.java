/*
 * Shows a password-expired screen with the action bar hidden and two buttons. One opens the login
 * screen and finishes this one, and the other opens the account site in an external viewer.
 */
package uk.ac.selmenia.my;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Activity_PasswordExpired extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_passwordexpired);

        ActionBar ab = getSupportActionBar();
        ab.hide();

        ImageButton btnBackToLogin = findViewById(R.id.btnBackToLogin);
        Button btnGoToMyAccount = findViewById(R.id.btnGoToMyAccount);

        btnBackToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), Activity_Login.class);
                startActivity(intent);
                // Finishing here means back from the login screen won't return to this one.
                Activity_PasswordExpired.this.finish();
            }
        });
        btnGoToMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myaccount.campus.example/"));
                // The site opens outside the app, and this screen stays underneath it.
                startActivity(intent);
            }
        });
    }
}

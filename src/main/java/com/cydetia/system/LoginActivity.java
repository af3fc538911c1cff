/*
 * Fills the URL and e-mail fields from the default preferences and checks that all three fields
 * are filled. It then saves them and asks MainApplication for a fresh session. MainApplication
 * reads the same "url", "email" and "password" keys when it logs in, so they must be written
 * before getServiceAsync is called. On success the "authenticated" flag is set and MainActivity
 * takes over.
 */
package com.cydetia.system;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Asks for the server URL, e-mail and password, keeps them in the preferences and logs in.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText inputUrl, inputEmail, inputPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputUrl = findViewById(R.id.input_url);
        inputEmail = findViewById(R.id.input_email);
        inputPassword = findViewById(R.id.input_password);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        inputUrl.setText(preferences.getString("url", null));
        inputEmail.setText(preferences.getString("email", null));

        Button buttonLogin = findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = inputUrl.getText().toString().trim();
                String email = inputEmail.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces count.
                String password = inputPassword.getText().toString();
                if (url.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.login_campos, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Trailing slashes are stripped because MainApplication appends exactly one. For
                // example, "host/api//" is stored as "host/api" and used as "host/api/".
                preferences.edit()
                        .putString("url", url.replaceAll("/+$", ""))
                        .putString("email", email)
                        .putString("password", password)
                        .apply();
                MainApplication application = (MainApplication) getApplication();
                // Drops any cached session so the next request logs in with the values just saved.
                application.removeService();
                application.getServiceAsync(new MainApplication.GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        // MainActivity checks this flag to skip the login screen on later
                        // launches.
                        preferences.edit().putBoolean("authenticated", true).apply();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public boolean onFailure() {
                        // false lets MainApplication show its login-refused message, and the form
                        // stays open.
                        return false;
                    }
                });
            }
        });
    }
}

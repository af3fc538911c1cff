/*
 * Shows a padded text view filled from the sobre_texto format with, in this order, the app name,
 * the build's version name and the contact string.
 */
package com.cydetia.system;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's name, version and support contact.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(32, 32, 32, 32);
        about.setText(getString(R.string.sobre_texto, getString(R.string.app_name), BuildConfig.VERSION_NAME,
                getString(R.string.about_contact_what)));
        setContentView(about);
    }
}

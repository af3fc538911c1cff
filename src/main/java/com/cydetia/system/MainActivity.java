/*
 * Routes each fresh start. Without the "authenticated" preference it opens the login screen and
 * closes itself. Otherwise it reads the "pedeSenha" settings record and either adds MapFragment to
 * the content view or first asks for the app's numeric password. When ra_informacao is "sim",
 * ra_complemento holds the expected password.
 */
package com.cydetia.system;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cydetia.system.Model.ConfigModel;
import com.cydetia.system.Repository.ConfigRepository;

/**
 * The launcher: the login screen without a session, else the map, behind the app's password when
 * the "pedeSenha" lock is on.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("authenticated", false)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            ConfigModel pedeSenha = new ConfigRepository(this).GetConfig("pedeSenha");
            if (pedeSenha.getRa_informacao().equals("sim")) {
                PedirSenha(pedeSenha.getRa_complemento());
            } else {
                MostrarMapa();
            }
        }
    }

    private void MostrarMapa() {
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commit();
    }

    private void PedirSenha(final String senha) {
        final EditText input = new EditText(this);
        // Numeric keyboard with masked digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The dialog is not cancelable, so the map can be reached only through a correct entry.
        new AlertDialog.Builder(this)
                .setTitle(R.string.senha_pedir)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry must match the stored string exactly. A wrong entry shows a
                        // toast and opens a new dialog, and this repeats until it matches.
                        if (input.getText().toString().equals(senha)) {
                            MostrarMapa();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.senha_incorreta, Toast.LENGTH_SHORT).show();
                            PedirSenha(senha);
                        }
                    }
                })
                .show();
    }
}

/*
 * Shows the aviso_view layout and opens the WebViewApiWhmcs activity when the action_bt_api_whmcs
 * button is tapped.
 */
package com.cydetia.system;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class Aviso_Activity extends AppCompatActivity {
    private Button bt_api_whmcs;
    private Button  bt_fatura;
    ImageView logo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aviso_view);


        bt_api_whmcs = findViewById(R.id.action_bt_api_whmcs);

        // Each tap starts a new WebViewApiWhmcs on top of this screen, and this activity stays in
        // the back stack, so Back returns here.
        bt_api_whmcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Aviso_Activity.this, WebViewApiWhmcs.class);
                startActivity(intent);
            }
        });
    }
}

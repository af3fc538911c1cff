/*
 * Settings screen that loads two ConfigModel records by key, shows them on switches and password
 * fields, and writes them back through ConfigRepository. The "configuracoes" record keeps display
 * options (legend and map type). The "pedeSenha" record keeps whether a password is asked, the
 * password itself and the SMS flag. onCreate binds the views, attaches listeners, then loads
 * values. The listeners only change the in-memory models, which reach storage when Salvar is
 * tapped.
 */
package com.cydetia.system;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.cydetia.system.Model.ConfigModel;
import com.cydetia.system.Repository.ConfigRepository;

public class ConfiguracoesActivity extends AppCompatActivity {
    private EditText  id_passwordType, id_passwordReType;
    private TextInputLayout txt_digitar_senha, txt_repetir_senha;
    private Button buttonSalvar, buttonLimpar;
    private TextView textSenhaAviso;
    /**
     * Password record: ra_informacao is "sim" or "nao" for whether a password is required,
     * ra_complemento holds the password, and ra_controle holds "sim" or "nao" from the SMS switch.
     */
    ConfigModel configModel;
    /**
     * Display record: ra_controle is "legenda_on" or "legenda_off", and ra_complemento is
     * "mapa_hybrid" or "mapa_normal".
     */
    private ConfigModel configuracoes;

    public static final int REQUEST_PERMISSIONS_CODE = 128;
    private Switch switchSenha, ativaSMS, switchLegenda, switchMapa;
    private String editTextCodigo;
    private boolean readOnly;
    private String senha1 = "", senha2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Defaults to false when the starting intent has no "readOnly" extra.
        readOnly = intent.getBooleanExtra("readOnly", false);
        setContentView(R.layout.activity_configurar);

        // Order matters: the event and loading steps both use the view fields that
        // CriarComponentes assigns, so calling them first would throw NullPointerException.
        CriarComponentes();
        CriarEventos();
        CarregaValoresCampos();

    }

    protected void CriarComponentes() {
        txt_digitar_senha = findViewById(R.id.textDigitarSenha);
        txt_repetir_senha = findViewById(R.id.textRepetirSenha);
        id_passwordType = findViewById(R.id.id_passwordType);
        id_passwordReType = findViewById(R.id.id_passwordReType);
        textSenhaAviso = findViewById(R.id.textSenhaAviso);

        buttonSalvar = findViewById(R.id.imageButtonSalvar);
        buttonLimpar = findViewById(R.id.imageButtonExcluir);
        switchSenha = findViewById(R.id.switchSenha);
        switchLegenda = findViewById(R.id.switchLegenda);
        switchMapa = findViewById(R.id.switchMapa);
        ativaSMS = findViewById(R.id.switchSMS);

    }

    protected void CriarEventos(){
        buttonSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Alterar_onClick();

            }
        });
        // Turning the switch off also empties both password fields, so a later save sees no text;
        // the SMS switch is hidden in either state.
        switchSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchSenha.isChecked()){
                    txt_digitar_senha.setVisibility(View.VISIBLE);
                    txt_repetir_senha.setVisibility(View.VISIBLE);
                    textSenhaAviso.setVisibility(View.VISIBLE);
                    id_passwordType.setVisibility(View.VISIBLE);
                    id_passwordReType.setVisibility(View.VISIBLE);
                    ativaSMS.setVisibility(View.INVISIBLE);
                } else {
                    id_passwordType.setText(null);
                    id_passwordReType.setText(null);
                    txt_digitar_senha.setVisibility(View.INVISIBLE);
                    txt_repetir_senha.setVisibility(View.INVISIBLE);
                    textSenhaAviso.setVisibility(View.INVISIBLE);
                    id_passwordType.setVisibility(View.INVISIBLE);
                    id_passwordReType.setVisibility(View.INVISIBLE);
                    ativaSMS.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Changes only the in-memory display record; nothing is stored until Alterar_onClick runs.
        switchLegenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchLegenda.isChecked()){
                    configuracoes.setRa_controle("legenda_on");
                } else {
                    configuracoes.setRa_controle("legenda_off");
                }
            }
        });

        switchMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchMapa.isChecked()){
                    configuracoes.setRa_complemento("mapa_hybrid");
                } else {
                    configuracoes.setRa_complemento("mapa_normal");
                }
            }
        });

        // The SMS flag lives on the password record, so it is stored only when that record is
        // saved.
        ativaSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ativaSMS.isChecked()){
                    configModel.setRa_controle("sim");
                } else {
                    configModel.setRa_controle("nao");
                }
            }
        });

        buttonLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LimparCampos();
            }
        });

    }

    /**
     * setChecked does not trigger the OnClickListeners above, so the models keep their values. A
     * save after clearing still takes the switch-off path and stores "nao" with an empty password.
     */
    protected void LimparCampos(){
        id_passwordType.setText(null);
        id_passwordReType.setText(null);
        txt_digitar_senha.setVisibility(View.INVISIBLE);
        txt_repetir_senha.setVisibility(View.INVISIBLE);
        textSenhaAviso.setVisibility(View.INVISIBLE);
        id_passwordType.setVisibility(View.INVISIBLE);
        id_passwordReType.setVisibility(View.INVISIBLE);
        switchSenha.setChecked(false);
        ativaSMS.setChecked(false);
    }

    /**
     * The display record is saved first and unconditionally, so legend and map choices persist
     * even when password validation fails and the screen stays open. Validation stops at the first
     * failure: empty, shorter than 4 characters, empty repeat, then mismatch. For example, "123"
     * shows senha_curta, while "1234" and "1235" show txt_senhas_dif.
     */
    protected void Alterar_onClick(){

        ConfigRepository config = new ConfigRepository(this);
        config.Atualizar(configuracoes);

        senha1 = id_passwordType.getText().toString();
        senha2 = id_passwordReType.getText().toString();
        if (switchSenha.isChecked()) {
            if (senha1.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.senha_obrigatorio), Toast.LENGTH_SHORT).show();
                txt_digitar_senha.requestFocus();
            } else if (senha1.length() < 4) {
                Toast.makeText(getApplicationContext(), getString(R.string.senha_curta), Toast.LENGTH_SHORT).show();
                txt_digitar_senha.requestFocus();
            } else if (senha2.equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.senha_repetir), Toast.LENGTH_SHORT).show();
                txt_repetir_senha.requestFocus();
            } else if (senha1.equals(senha2)) {
                // In the valid case this marks the password as required, stores the typed text in
                // ra_complemento, saves, and closes only this screen.
                configModel.setRa_informacao("sim");
                configModel.setRa_complemento(senha1);
                new ConfigRepository(this).Atualizar(configModel);
                Toast.makeText(getApplicationContext(), getString(R.string.txt_config_save), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_senhas_dif), Toast.LENGTH_SHORT).show();
            }
        } else {
            // With the switch off the stored password is blanked, then System.exit(0) ends the
            // whole app process rather than just this activity.
            configModel.setRa_informacao("nao");
            configModel.setRa_complemento("");
            new ConfigRepository(this).Atualizar(configModel);
            Toast.makeText(getApplicationContext(), getString(R.string.txt_config_save), Toast.LENGTH_SHORT).show();
            System.exit(0);
        }

    }

    protected void CarregaValoresCampos(){
        ConfigRepository config = new ConfigRepository(this);
        configuracoes = config.GetConfig("configuracoes");
        configModel = config.GetConfig("pedeSenha");


        if(readOnly){
            ativaSMS.setVisibility(View.INVISIBLE);
        } else {
            ativaSMS.setVisibility(View.INVISIBLE);
        }

        // This read is outside any try, so a null ra_informacao throws here, whereas the later
        // reads fall back to unchecked on any exception. The stored password fills both fields, so
        // saving unchanged passes the match check.
        if (configModel.getRa_informacao().equals("sim")) {
            switchSenha.setChecked(true);
            id_passwordType.setText(configModel.getRa_complemento());
            id_passwordReType.setText(configModel.getRa_complemento());
            txt_digitar_senha.setVisibility(View.VISIBLE);
            txt_repetir_senha.setVisibility(View.VISIBLE);
            textSenhaAviso.setVisibility(View.VISIBLE);
            id_passwordType.setVisibility(View.VISIBLE);
            id_passwordReType.setVisibility(View.VISIBLE);
        } else {
            switchSenha.setChecked(false);
            txt_digitar_senha.setVisibility(View.INVISIBLE);
            txt_repetir_senha.setVisibility(View.INVISIBLE);
            textSenhaAviso.setVisibility(View.INVISIBLE);
            id_passwordType.setVisibility(View.INVISIBLE);
            id_passwordReType.setVisibility(View.INVISIBLE);
        }
        // Any non-null value other than "legenda_off" checks the switch; a null value throws and
        // falls to unchecked.
        try {
            if (configuracoes.getRa_controle().equals("legenda_off")) {
                switchLegenda.setChecked(false);
            } else {
                switchLegenda.setChecked(true);
            }
        } catch (Exception ex) {
            switchLegenda.setChecked(false);
        }
        // The map follows the same rule: only "mapa_normal" or a null value leaves the switch
        // unchecked, so an unknown value shows hybrid.
        try {
            if (configuracoes.getRa_complemento().equals("mapa_normal")) {
                switchMapa.setChecked(false);
            } else {
                switchMapa.setChecked(true);
            }
        } catch (Exception ex) {
            switchMapa.setChecked(false);
        }
        // The SMS switch is checked only for exactly "sim"; null or any other value leaves it off.
        try {
            if (configModel.getRa_controle().equals("sim")) {
                ativaSMS.setChecked(true);
            } else {
                ativaSMS.setChecked(false);
            }
        } catch (Exception ex) {
            ativaSMS.setChecked(false);
        }
        // Keeps the record id as text; for example, id 3 becomes "3".
        editTextCodigo = String.valueOf(configModel.getId_config());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up closes this screen without saving, so edits not yet written by Alterar_onClick are
        // dropped.
        if (item.getItemId()==android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}

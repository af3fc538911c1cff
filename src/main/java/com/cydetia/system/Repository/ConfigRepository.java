/*
 * Opens configuracao.db through SQLiteOpenHelper. On first creation it builds the table and
 * inserts the "configuracoes" and "pedeSenha" rows with their defaults. GetConfig looks a row up
 * by nome, and Atualizar rewrites one by id_config. Both close the helper when done, so each call
 * opens the database again.
 */
package com.cydetia.system.Repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydetia.system.Model.ConfigModel;

/**
 * The app's settings in SQLite: one row per named record, created with its defaults.
 */
public class ConfigRepository extends SQLiteOpenHelper {

    public ConfigRepository(Context context) {
        super(context, "configuracao.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // nome is UNIQUE, so each name has at most one row for GetConfig to find.
        db.execSQL("CREATE TABLE configuracao (id_config INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT UNIQUE NOT NULL, "
                + "ra_configuracao TEXT, ra_controle TEXT, ra_complemento TEXT, ra_informacao TEXT)");
        String insert = "INSERT INTO configuracao (nome, ra_configuracao, ra_controle, ra_complemento, ra_informacao) VALUES (?, ?, ?, ?, ?)";
        db.execSQL(insert, new Object[]{"configuracoes", "traffic_off", "legenda_on", "mapa_normal", "notificacao_on"});
        // The lock starts off: ra_informacao is "nao" and the stored password is empty.
        db.execSQL(insert, new Object[]{"pedeSenha", null, "nao", "", "nao"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ConfigModel GetConfig(String nome) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id_config, ra_configuracao, ra_controle, ra_complemento, ra_informacao "
                + "FROM configuracao WHERE nome = ?", new String[]{nome});
        ConfigModel config = null;
        // Returns null when no row has that name.
        if (cursor.moveToFirst()) {
            config = new ConfigModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
        }
        cursor.close();
        close();
        return config;
    }

    public void Atualizar(ConfigModel config) {
        // nome and id_config are left unchanged; the row is found by the model's id.
        getWritableDatabase().execSQL("UPDATE configuracao SET ra_configuracao = ?, ra_controle = ?, ra_complemento = ?, ra_informacao = ? "
                + "WHERE id_config = ?", new Object[]{config.getRa_configuracao(), config.getRa_controle(),
                config.getRa_complemento(), config.getRa_informacao(), config.getId_config()});
        close();
    }
}

/*
 * Exercises the settings screen: the password-lock checks, the caption and map-type switches, and
 * the clear button. Each test opens the screen, edits it, presses save or clear, and reads the
 * stored values back through ConfigRepository. In the pedeSenha row, ra_informacao holds the lock
 * flag (sim or nao) and ra_complemento holds the password.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;

import com.cydetia.system.Model.ConfigModel;
import com.cydetia.system.Repository.ConfigRepository;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// Saving with the lock off ends the process (System.exit), so every save here keeps the lock on.
public class ConfiguracoesTest extends TrackingTestBase {
    /**
     * Each call to open replaces this screen, so a reopened screen loads the stored values afresh.
     */
    private ConfiguracoesActivity screen;

    private void open() {
        screen = Robolectric.buildActivity(ConfiguracoesActivity.class).setup().get();
    }

    /**
     * Fills both password fields and presses save. Callers judge the result from the toast, the
     * finishing state or the repository.
     */
    private void save(String senha, String repetir) {
        ((EditText) screen.findViewById(R.id.id_passwordType)).setText(senha);
        ((EditText) screen.findViewById(R.id.id_passwordReType)).setText(repetir);
        screen.findViewById(R.id.imageButtonSalvar).performClick();
    }

    /**
     * A refused save shows the given message, keeps the screen open and leaves the lock stored as
     * nao.
     */
    private void assertRefused(String senha, String repetir, int message) {
        save(senha, repetir);
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("nao", new ConfigRepository(screen).GetConfig("pedeSenha").getRa_informacao());
    }

    @Test
    public void thePasswordChecksRunInOrderThenTheLockIsSaved() {
        open();
        screen.findViewById(R.id.switchSenha).performClick();
        // The checks run in this order: empty, too short ("12"), no repeat, mismatch. Each case
        // passes every earlier check, so only the next one can refuse it.
        assertRefused("", "", R.string.senha_obrigatorio);
        assertRefused("12", "", R.string.senha_curta);
        assertRefused("1234", "", R.string.senha_repetir);
        assertRefused("1234", "4321", R.string.txt_senhas_dif);
        // Four matching digits pass every check, so the lock and its password are stored and the
        // screen closes.
        save("1234", "1234");
        assertTrue(screen.isFinishing());
        ConfigModel pedeSenha = new ConfigRepository(screen).GetConfig("pedeSenha");
        assertEquals("sim", pedeSenha.getRa_informacao());
        assertEquals("1234", pedeSenha.getRa_complemento());
    }

    @Test
    public void captionAndMapSwitchesAreSavedAndReadBack() throws Exception {
        open();
        // One click each turns the caption switch off and the map switch on, as the reopened
        // screen below confirms.
        screen.findViewById(R.id.switchLegenda).performClick();
        screen.findViewById(R.id.switchMapa).performClick();
        screen.findViewById(R.id.switchSenha).performClick();
        save("", "");
        // The new instance shows the stored switch states, not the ones clicked on the old screen.
        open();
        assertFalse(((Switch) screen.findViewById(R.id.switchLegenda)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.switchMapa)).isChecked());
        // With the map switch stored on, the map starts in hybrid type.
        startMap(2);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void limparClearsTheFormAndSavesNothing() {
        open();
        screen.findViewById(R.id.switchSenha).performClick();
        ((EditText) screen.findViewById(R.id.id_passwordType)).setText("1234");
        // Clear empties the fields and turns the lock switch off without writing anything, so the
        // stored flag stays nao.
        screen.findViewById(R.id.imageButtonExcluir).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.id_passwordType)).getText().toString());
        assertFalse(((Switch) screen.findViewById(R.id.switchSenha)).isChecked());
        assertEquals("nao", new ConfigRepository(screen).GetConfig("pedeSenha").getRa_informacao());
    }
}

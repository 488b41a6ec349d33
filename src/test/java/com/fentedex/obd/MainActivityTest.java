/*
 * Robolectric tests drive MainActivity through the Start helpers and check the opening screen and
 * the settings dialog. Each settings test reads the same preferences file the activity writes, and
 * relies on the dialog's order: radio button 0 is US and 1 is metric, EditText 0 is the endpoint
 * and 1 is the access token. Saving trims input, and a new activity reads the values back.
 * Cancelling stores nothing, and an unknown stored unit falls back to the first radio button.
 */
package com.fentedex.obd;

import static com.fentedex.obd.Start.CARDS;
import static com.fentedex.obd.Start.card;
import static com.fentedex.obd.Start.status;
import static com.fentedex.obd.Start.tap;
import static com.fentedex.obd.Start.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("garage_ai_settings", Context.MODE_PRIVATE);

    /**
     * setup() runs the activity through creation, start and resume, so its views exist before any
     * tap.
     */
    private static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static AlertDialog settingsDialog(MainActivity app) {
        // Opens the dialog by its button label and takes the most recently shown dialog.
        tap(app, "Settings");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void screenOpensDisconnectedWithEveryCard() {
        MainActivity app = open();
        assertEquals("Disconnected", status(app));
        // Every heading listed in CARDS must have some text before a connection is made.
        for (String heading : CARDS) assertFalse(heading, card(app, heading).isBlank());
        assertEquals("Live polling is off.", card(app, "LIVE DATA"));
        List<TextView> texts = views(app.getWindow().getDecorView(), TextView.class);
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().startsWith("SAFETY  •  Never operate")));
        TextView settings = texts.stream().filter(t -> t.getText().toString().equals("Settings")).findFirst().orElseThrow();
        // Asserts that the Settings button's text color differs from its background tint.
        assertNotEquals(settings.getCurrentTextColor(), settings.getBackgroundTintList().getDefaultColor());
    }

    @Test public void savedSettingsAreStoredAndReadBackByANewStart() {
        MainActivity app = open();
        AlertDialog dialog = settingsDialog(app);
        // Index 1 is the metric choice, as the METRIC value checked below shows.
        views(dialog.getWindow().getDecorView(), RadioButton.class).get(1).performClick();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        // The spaces around the endpoint check that the saved value is trimmed.
        fields.get(0).setText("  http://localhost:8080/api/diagnose ");
        fields.get(1).setText("secret-token");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the click before the assertions read the status
        // and preferences.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Settings saved", status(app));
        assertEquals("http://localhost:8080/api/diagnose", settings.getString("endpoint", null));
        assertEquals("secret-token", settings.getString("access_token", null));
        assertEquals("METRIC", settings.getString("unit_system", null));

        // A second activity must reload the stored choice and both fields into a new dialog.
        AlertDialog again = settingsDialog(open());
        assertTrue(views(again.getWindow().getDecorView(), RadioButton.class).get(1).isChecked());
        List<EditText> reread = views(again.getWindow().getDecorView(), EditText.class);
        assertEquals("http://localhost:8080/api/diagnose", reread.get(0).getText().toString());
        assertEquals("secret-token", reread.get(1).getText().toString());
    }

    @Test public void cancelStoresNothing() {
        AlertDialog dialog = settingsDialog(open());
        views(dialog.getWindow().getDecorView(), EditText.class).get(1).setText("not-kept");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the token key is checked; the text typed before cancelling must not reach the
        // preferences.
        assertFalse(settings.contains("access_token"));
    }

    @Test public void unknownStoredUnitFallsBackToUs() {
        // commit() writes synchronously, so the value is stored before the activity reads it;
        // "IMPERIAL" is not a known unit, so radio button 0 (US) is expected.
        settings.edit().putString("unit_system", "IMPERIAL").commit();
        AlertDialog dialog = settingsDialog(open());
        assertTrue(views(dialog.getWindow().getDecorView(), RadioButton.class).get(0).isChecked());
    }
}

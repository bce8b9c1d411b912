/*
 * Drives the Settings activity over a known stored row. The tests check how the row fills the form
 * and how the autosync box gates autostart and the interval picker. They check what Yes, cancel
 * and No on the Back dialog do to the row, the daylight preference and the activity, and that
 * defaults change only the form. openSettings writes the same row and builds a fresh activity
 * before each test.
 */
package ru.ixdador.sytrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ixdador.sytrant.Support.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Settings settings;

	@Before
	public void openSettings() {
		// The offset -330 must show as a checked negative box and 05:30 on the GMT picker, and the
		// interval 90 must show as 1:30.
		setRow(Constants.SERVER, "time.example", Constants.PORT, 1313, Constants.GMT_OFFSET, -330,
				Constants.ENABLE_AUTOSYNC, 1, Constants.ENABLE_AUTOSTART, 1, Constants.AUTOSYNC_INTERVAL, 90);
		// Kept false so that Yes can be seen turning daylight saving on.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("daylightsaving", false).commit();
		// setup() runs create, start and resume, so the form is filled before any test reads it.
		settings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	private <T> T view(int id) {
		// This is an unchecked cast: the caller's declared type picks the widget class, so a wrong
		// type fails with ClassCastException at the assignment.
		return (T) settings.findViewById(id);
	}

	private void answer(int button) {
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// If Back shows no dialog, getLatestAlertDialog gives null and the click throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void showsTheStoredRow() {
		assertTrue(((CheckBox) view(R.id.gmt_negative_checkbox)).isChecked());
		TimePicker gmt = view(R.id.gmt_timepicker);
		assertEquals(5, (int) gmt.getCurrentHour());
		assertEquals(30, (int) gmt.getCurrentMinute());
		TimePicker interval = view(R.id.autosync_timepicker);
		assertEquals(1, (int) interval.getCurrentHour());
		assertEquals(30, (int) interval.getCurrentMinute());
		assertEquals("time.example", ((EditText) view(R.id.server_edittext)).getText().toString());
		assertEquals("1313", ((EditText) view(R.id.port_edittext)).getText().toString());
		assertFalse(((CheckBox) view(R.id.gmt_daylight_checkbox)).isChecked());
		CheckBox autosync = view(R.id.autosync_enable_checkbox);
		CheckBox autostart = view(R.id.autosync_autostart_checkbox);
		assertTrue(autosync.isChecked());
		assertTrue(autostart.isChecked());
		assertTrue(autostart.isEnabled() && interval.isEnabled());

		// Unchecking autosync must disable both dependent widgets at once, without a relaunch.
		autosync.setChecked(false);
		assertFalse(autostart.isEnabled() || interval.isEnabled());

		// A stored autosync of 0 must disable autostart as soon as the form is first filled.
		setRow(Constants.ENABLE_AUTOSYNC, 0);
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertFalse(((CheckBox) view(R.id.autosync_autostart_checkbox)).isEnabled());
	}

	@Test
	public void yesStoresTheFormAndCloses() {
		((EditText) view(R.id.server_edittext)).setText("127.0.0.1");
		TimePicker interval = view(R.id.autosync_timepicker);
		// An interval of 0:00 must be stored as 1 minute, as asserted below.
		interval.setCurrentHour(0);
		interval.setCurrentMinute(0);
		((CheckBox) view(R.id.gmt_daylight_checkbox)).setChecked(true);
		// a cleared port keeps the stored one
		((EditText) view(R.id.port_edittext)).setText("");
		answer(AlertDialog.BUTTON_POSITIVE);

		ContentValues row = row();
		assertEquals("127.0.0.1", row.getAsString(Constants.SERVER));
		assertEquals(1313, (int) row.getAsInteger(Constants.PORT));
		// The GMT widgets were not touched, so -330 must come back unchanged.
		assertEquals(-330, (int) row.getAsInteger(Constants.GMT_OFFSET));
		assertEquals(1, (int) row.getAsInteger(Constants.AUTOSYNC_INTERVAL));
		assertEquals(1, (int) row.getAsInteger(Constants.ENABLE_AUTOSTART));
		// Daylight saving is kept in the default shared preferences, not in the row.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("daylightsaving", false));
		assertEquals(s(R.string.autosync_enabled_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void cancelStaysAndNoClosesWithoutStoring() {
		((EditText) view(R.id.server_edittext)).setText("127.0.0.1");
		// Neutral is cancel: the dialog closes and the activity stays.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(settings.isFinishing());
		// Negative is No: the activity closes and the edited server never reaches the row.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(settings.isFinishing());
		assertEquals("time.example", row().getAsString(Constants.SERVER));
	}

	@Test
	public void setDefaultsFillsTheFormOnly() {
		settings.findViewById(R.id.setdefaults_button).performClick();
		assertEquals("time-b.nist.gov", ((EditText) view(R.id.server_edittext)).getText().toString());
		assertEquals("13", ((EditText) view(R.id.port_edittext)).getText().toString());
		TimePicker gmt = view(R.id.gmt_timepicker);
		// The pickers are compared as total minutes: 0 for the offset and 60 for the interval.
		assertEquals(0, gmt.getCurrentHour() * 60 + gmt.getCurrentMinute());
		TimePicker interval = view(R.id.autosync_timepicker);
		assertEquals(60, interval.getCurrentHour() * 60 + interval.getCurrentMinute());
		assertFalse(((CheckBox) view(R.id.gmt_negative_checkbox)).isChecked());
		assertFalse(((CheckBox) view(R.id.autosync_enable_checkbox)).isChecked());
		assertFalse(((CheckBox) view(R.id.autosync_autostart_checkbox)).isChecked());
		assertEquals("time.example", row().getAsString(Constants.SERVER));
	}
}

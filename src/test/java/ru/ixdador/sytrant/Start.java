/*
 * Runs the whole app once. It launches the main screen as a first start, points it at a local port
 * through Settings and confirms with Yes. It then hands the result back, syncs, and prints the
 * shown server, offset, log and the value the clock file received.
 */
package ru.ixdador.sytrant;

import static org.robolectric.Shadows.shadowOf;
import static ru.ixdador.sytrant.Support.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: the app in its host, Robolectric, against the stand-in time server of
 * stubs/ on 127.0.0.1:1313 and the stand-in su. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Sytrant main = launchFirst();
		// Menu > Settings: point the app at the time server, Back, Yes
		menu(main, R.id.settings_menu_item);
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		Settings settings = Robolectric.buildActivity(Settings.class, opened.intent).setup().get();
		((EditText) settings.findViewById(R.id.server_edittext)).setText("127.0.0.1");
		((EditText) settings.findViewById(R.id.port_edittext)).setText("1313");
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The main screen rereads the row when this result arrives, so the printed server shows
		// the edit.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);

		// An empty marker is in every log, so the wait ends as soon as the sync button is enabled
		// again.
		sync(main, "");
		System.out.println("Server: " + text(main, R.id.server_textview));
		System.out.println("GMT offset (minutes): " + text(main, R.id.gmt_textview));
		System.out.println("Log:" + text(main, R.id.log_textview));
		System.out.println("su was given: date -s " + clock());
	}
}

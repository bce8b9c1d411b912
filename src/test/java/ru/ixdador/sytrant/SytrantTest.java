/*
 * Covers the main activity through Robolectric: showing the stored server and offset, starting or
 * stopping the sync service, the first start, and Sync now against loopback servers. It also
 * covers applying the GMT offset and summer-time hour, reporting each failure, and each options
 * menu item. Most tests call launch, which marks the first start done; only the first-start test
 * uses launchFirst. Clock values read back have the form yyyyMMdd.HHmmss.
 */
package ru.ixdador.sytrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdador.sytrant.Support.*;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SytrantTest {

	@Test
	public void mainScreenShowsServerAndOffsetAndStartsOrStopsTheService() {
		setRow(Constants.SERVER, "time.example", Constants.GMT_OFFSET, -330, Constants.ENABLE_AUTOSYNC, 1);
		Sytrant activity = launch();
		assertEquals("time.example", text(activity, R.id.server_textview));
		// The offset -330 must appear as the raw minute count.
		assertEquals("-330", text(activity, R.id.gmt_textview));
		ShadowApplication app = shadowOf(app());
		assertEquals(SyncService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		setRow(Constants.ENABLE_AUTOSYNC, 0);
		// Clearing the recorded starts makes the null below show that this launch started nothing.
		app.clearStartedServices();
		launch();
		assertNull(app.getNextStartedService());
		// With autosync off, the launch must actively stop the service, not merely skip starting
		// it.
		assertEquals(SyncService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void firstStartAsksToAdjustTheSettingsAndOpensThemOnce() throws Exception {
		long start = System.currentTimeMillis();
		Sytrant activity = launchFirst();
		assertEquals(s(R.string.adjust_settings), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(Constants.FIRST_START, true));
		ShadowActivity.IntentForResult opened = null;
		// Settings opens after a delay of at least 1.5 s, as checked below, so the test polls for
		// up to 5 s.
		while (opened == null && System.currentTimeMillis() < start + 5000) {
			Thread.sleep(20);
			opened = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertEquals(Settings.class.getName(), opened.intent.getComponent().getClassName());
		assertTrue(System.currentTimeMillis() - start >= 1500);
		// the settings edited there are read again on return
		assertTrue(opened.requestCode >= 0);
		setRow(Constants.SERVER, "other.example");
		// Even a cancelled result must cause the reread.
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertEquals("other.example", text(activity, R.id.server_textview));

		launchFirst();
		// The second launch finds FIRST_START false, so the toast count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void syncNowSetsTheClockFromTheServerAndLogsEachStep() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// the server's blank first line is skipped
		int port = serve(gate, "\n" + line("26-07-15 12:00:00"));
		setRow(Constants.SERVER, "127.0.0.1", Constants.PORT, port, Constants.GMT_OFFSET, 180);
		Sytrant activity = launch();
		View button = activity.findViewById(R.id.sync_button);
		clockFile().delete();
		button.performClick();
		idle();
		// The latch holds back the server's answer, so the button can be seen disabled while the
		// sync is in flight.
		assertFalse(button.isEnabled());
		gate.countDown();
		// log_finished_sync2 is the last text expected, so waiting for it leaves the whole log
		// ready to check.
		String log = await(activity, s(R.string.log_finished_sync2));
		assertInOrder(log, s(R.string.log_start_sync_message), s(R.string.log_connecting),
				s(R.string.log_network_latency), "268.3 " + s(R.string.log_milliseconds),
				s(R.string.log_analyzing), s(R.string.log_adjusting), s(R.string.log_time_change),
				" " + s(R.string.log_seconds), s(R.string.log_finished_sync), s(R.string.log_finished_sync2));
		// UTC 12:00 + 180 minutes + 1 hour of summer time
		assertEquals("20260715.160000", clock());
	}

	@Test
	public void offsetAndSummerTimeAreAddedWithinTheSummerSpanOnly() throws Exception {
		// Each sync takes the next answer, so the served lines and the expected array below must
		// stay in step.
		int port = serve(line("26-03-28 22:59:59"), line("26-03-28 23:00:01"), line("26-10-24 23:59:59"),
				line("26-10-25 00:00:01"), line("26-07-15 12:00:00"));
		setRow(Constants.SERVER, "127.0.0.1", Constants.PORT, port, Constants.GMT_OFFSET, 180);
		Sytrant activity = launch();
		// 2026's last Sundays: 29 March and 25 October
		String[] expected = {"20260329.015959", "20260329.030001", "20261025.035959", "20261025.030001"};
		// 22:59:59 plus 180 minutes is 01:59:59 on 29 March, before the switch, so no hour is
		// added. 23:00:01 becomes 02:00:01 and then 03:00:01. On 24 October, 23:59:59 becomes
		// 02:59:59 on the 25th, plus the hour. 00:00:01 on the 25th becomes 03:00:01, past the
		// end, so no hour is added.
		for (String time : expected) {
			sync(activity, s(R.string.log_finished_sync2));
			assertEquals(time, clock());
		}
		// With the daylightsaving preference off, July's noon gets only the offset: 12:00 plus 180
		// minutes is 15:00.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("daylightsaving", false).commit();
		sync(activity, s(R.string.log_finished_sync2));
		assertEquals("20260715.150000", clock());
	}

	@Test
	public void failuresAreLoggedAndEnableTheButtonAgain() throws Exception {
		int port = serve("hello\n");
		setRow(Constants.SERVER, "127.0.0.1", Constants.PORT, port);
		Sytrant activity = launch();
		// A line that is not a daytime answer must be logged as unknown, together with the text
		// itself.
		String log = sync(activity, "hello");
		assertTrue(log.contains(s(R.string.log_unknown_response)));

		setRow(Constants.SERVER, "no.such.host");
		log = sync(activity, "Unknown host: no.such.host");
		assertTrue(log.contains(s(R.string.log_gettime_error)));

		// Binding and then closing a socket leaves a loopback port with no listener.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setRow(Constants.SERVER, "127.0.0.1", Constants.PORT, closed.getLocalPort());
		log = sync(activity, "IO exception: ");
		assertTrue(log.contains(s(R.string.log_gettime_error)));
		assertFalse(log.contains(s(R.string.log_adjusting)));
		assertNull(clock());

		// the device's date refuses to set the stand-in clock, so su exits with an error
		setRow(Constants.PORT, serve(line("26-07-15 12:00:00")));
		clockFile().mkdir();
		((TextView) activity.findViewById(R.id.log_textview)).setText("");
		activity.findViewById(R.id.sync_button).performClick();
		// The wait ends on log_time_change, because no finished message follows this failure.
		log = await(activity, s(R.string.log_time_change));
		clockFile().delete();
		assertTrue(log.contains(s(R.string.log_settime_error)));
		assertFalse(log.contains(s(R.string.log_finished_sync)));
	}

	@Test
	public void menuSettingsRereadsTheSettingsOnReturn() {
		Sytrant activity = launch();
		assertTrue(menu(activity, R.id.settings_menu_item));
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), opened.intent.getComponent().getClassName());

		setRow(Constants.SERVER, "other.example", Constants.GMT_OFFSET, 60, Constants.ENABLE_AUTOSYNC, 1);
		shadowOf(app()).clearStartedServices();
		// Even a cancelled result must reread the row and start the service for the now-enabled
		// autosync.
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertEquals("other.example", text(activity, R.id.server_textview));
		assertEquals("60", text(activity, R.id.gmt_textview));
		assertNotNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void menuBugReportOffersAMailWithTheVersion() {
		Sytrant activity = launch();
		assertTrue(menu(activity, R.id.bugreport_menu_item));
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(s(R.string.bugreport_send_intent_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Sytrant version 1.0 bugreport", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(s(R.string.bugreport_mail_message), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuRateOpensTheMarketOrToastsTheError() {
		Sytrant activity = launch();
		assertTrue(menu(activity, R.id.starcomment_menu_item));
		assertEquals("market://details?id=ru.ixdador.sytrant",
				shadowOf(app()).getNextStartedActivity().getDataString());

		// no market app on this device
		shadowOf(app()).checkActivities(true);
		menu(activity, R.id.starcomment_menu_item);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void menuAboutOpensTheAboutScreen() {
		Sytrant activity = launch();
		// Five items are expected, one for each menu test here.
		assertEquals(5, shadowOf(activity).getOptionsMenu().size());
		assertTrue(menu(activity, R.id.about_menu_item));
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(About.class.getName(), opened.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(About.class, opened).setup().get();
		ViewGroup content = about.findViewById(android.R.id.content);
		assertEquals(s(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void menuExitAndBackCloseTheMainScreen() {
		Sytrant activity = launch();
		assertTrue(menu(activity, R.id.exit_menu_item));
		assertTrue(activity.isFinishing());

		activity = launch();
		// Back on the main screen must finish at once, whereas Settings asks first.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}

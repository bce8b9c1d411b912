/*
 * Checks the sync service end to end. Creating it must sync at once against a loopback server and
 * set the clock, and destroying it must end the Timer thread it started.
 */
package ru.ixdador.sytrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.ixdador.sytrant.Support.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	@Test
	public void syncsAtOnceOnCreateAndStopsItsTimerOnDestroy() throws Exception {
		// 02:00:01 on 2026's last Sunday of March, after the offset: summer time adds an hour
		int port = serve(line("26-03-28 23:00:01"));
		setRow(Constants.SERVER, "127.0.0.1", Constants.PORT, port, Constants.GMT_OFFSET, 180,
				Constants.AUTOSYNC_INTERVAL, 1);
		clockFile().delete();
		// Threads that already existed are excluded, so only a new thread named the way
		// java.util.Timer names its threads ("Timer-N") is picked.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		// Polls the clock file for up to 10 s, because the sync runs off the test thread.
		for (long end = System.currentTimeMillis() + 10000; clock() == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertEquals("20260329.030001", clock());

		Thread timer = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				timer = t;
			}
		}
		service.destroy();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}
}

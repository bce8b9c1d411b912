/*
 * Checks that a boot-completed broadcast starts the sync service only when the stored row has both
 * autosync and autostart set to 1.
 */
package ru.ixdador.sytrant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdador.sytrant.Support.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

	private Intent bootStartedService(int autosync, int autostart) {
		setRow(Constants.ENABLE_AUTOSYNC, autosync, Constants.ENABLE_AUTOSTART, autostart);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric delivers the broadcast through the main looper, so the looper must be idled
		// before the started service is read.
		idle();
		return shadowOf(app()).getNextStartedService();
	}

	@Test
	public void startsTheServiceOnlyWithAutosyncAndAutostart() {
		assertNull(bootStartedService(1, 0));
		assertNull(bootStartedService(0, 1));
		assertEquals(SyncService.class.getName(), bootStartedService(1, 1).getComponent().getClassName());
	}
}

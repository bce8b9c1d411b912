/*
 * Callback SyncService invokes after a successful clock set, passing the milliseconds the set
 * took.
 */
package ru.ixdador.sytrant;

public interface ServiceUpdateUIListener {
	void updateUI(int difference);
}

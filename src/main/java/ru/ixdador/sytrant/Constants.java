/*
 * Names the settings table and its columns, shared by the database helper, the settings screen,
 * the boot receiver and the sync service.
 */
package ru.ixdador.sytrant;

import android.provider.BaseColumns;

public interface Constants extends BaseColumns {
	public static final String TABLE_NAME = "settings";
    public static final String SERVER = "server";
    public static final String PORT = "port";
    public static final String GMT_OFFSET = "gmt_offset";
    public static final String ENABLE_AUTOSYNC = "enable_autosync";
    public static final String ENABLE_AUTOSTART = "enable_autostart";
    public static final String AUTOSYNC_INTERVAL = "autosync_interval";
    /**
     * Cursor column indexes follow this order: 1 server, 2 port, 3 GMT offset, 4 autosync, 5
     * autostart, 6 interval.
     */
    public static final String[] FROM = {_ID, SERVER, PORT, GMT_OFFSET, ENABLE_AUTOSYNC, ENABLE_AUTOSTART,  AUTOSYNC_INTERVAL};
    public static final String FIRST_START = "prefs_first_start";
}

/*
 * Inflates the about layout as this activity's whole screen and keeps no state or other logic.
 */
package ru.ixdador.sytrant;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a short text on the app; opened from the main screen's menu.
 */
public class About extends Activity {

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.about);
}
}

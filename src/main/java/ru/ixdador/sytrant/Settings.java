/*
 * Edits the sync settings: on create it reads the single settings row and the daylight-saving
 * preference into the widgets, and on Back it asks whether to save. Saving writes the widget
 * values back to row _id 1 and to the preference, then finishes; the defaults button only refills
 * the widgets. The autosync checkbox controls whether the autostart checkbox and interval picker
 * are enabled through a checked-change listener, so the order in which the UI is filled matters.
 */
package ru.ixdador.sytrant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

public class Settings extends Activity implements View.OnClickListener {

/**
 * Kept from the load so SaveSettings can open a writable database on the same helper.
 */
private SettingsData settingsdata;
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.settings);
	
	// setup TimePickers
	TimePicker tp = (TimePicker)findViewById(R.id.gmt_timepicker);
	tp.setIs24HourView(true);
	final TimePicker autosync_tp = (TimePicker)findViewById(R.id.autosync_timepicker);
	autosync_tp.setIs24HourView(true);
	
	final CheckBox autosync_cb = (CheckBox)findViewById(R.id.autosync_enable_checkbox);
	final CheckBox autostart_cb = (CheckBox)findViewById(R.id.autosync_autostart_checkbox);
	
	// Autostart and the interval only make sense with autosync on, so their enabled state follows
	// its checked state.
	autosync_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			autostart_cb.setEnabled(isChecked);
			autosync_tp.setEnabled(isChecked);
		}
	});
	
	// setting up defaults button
	View setdef_button = findViewById(R.id.setdefaults_button);
	setdef_button.setOnClickListener(this);
	
	// Runs after the listener is attached, so loading the autosync flag also sets the dependent
	// widgets' enabled state.
	GetSettingsAndFillUI();
	
}

private void GetSettingsAndFillUI()
{
	settingsdata = new SettingsData(this);
	// open the DB_NAME for read only permission
	    SQLiteDatabase db = settingsdata.getReadableDatabase();
	    // query
	    Cursor cursor 
	        = db.query(Constants.TABLE_NAME, Constants.FROM, null, null, null, null, null);
	    // The activity manages the cursor's lifecycle, so it isn't closed here.
	    startManagingCursor(cursor);
	    
	    // move to the first record
	    cursor.moveToNext();
	    
	    // set GMT offset
	    TimePicker tp = (TimePicker)findViewById(R.id.gmt_timepicker);
	    // The offset is stored in signed minutes; the sign goes to the negative checkbox and the
	    // magnitude to the picker, e.g. -150 gives -2 and -30, shown as hour 2, minute 30 with the
	    // box checked.
	    int tmp = cursor.getInt(3); // get GMT offset
	    
	    CheckBox cb = (CheckBox)findViewById(R.id.gmt_negative_checkbox);
	    cb.setChecked(tmp < 0);
	    
	    tp.setCurrentHour(Math.abs(tmp / 60));
	    tp.setCurrentMinute(Math.abs(tmp % 60));
	    
	    // set autosync interval
	    TimePicker tp1 = (TimePicker)findViewById(R.id.autosync_timepicker);
	    // The interval is in minutes, e.g. 90 shows as 1:30.
	    tmp = cursor.getInt(6); // get sync interval
	    tp1.setCurrentHour(tmp / 60);
	    tp1.setCurrentMinute(tmp % 60);
	    
	    // set server
	    
	    EditText et = (EditText)findViewById(R.id.server_edittext);
	    et.setText(cursor.getString(1)); // get server
	    
	    // set port
	    
	    EditText et1 = (EditText)findViewById(R.id.port_edittext);
	    et1.setText(String.valueOf(cursor.getInt(2))); // get port
	    
	    // set autosync mode
	    CheckBox cb1 = (CheckBox)findViewById(R.id.autosync_enable_checkbox);
	    tmp = cursor.getInt(4); // get autosync mode
	    // setChecked fires the listener only on a real change, so passing through both states
	    // makes it run whatever the starting state, leaving the dependent widgets enabled or
	    // disabled to match.
	    cb1.setChecked(true); cb1.setChecked(false); // it need to force checking/unchecking in two states
	    cb1.setChecked(tmp == 1);
	    
	    // set autostart mode
	    CheckBox cb2 = (CheckBox)findViewById(R.id.autosync_autostart_checkbox);
	    cb2.setChecked(cursor.getInt(5) == 1); // get autostart mode
	    
	    db.close();
	    
	 // Get saved daylight saving mode from SharedPreferences
		boolean bt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("daylightsaving", true);		
		CheckBox gmt_daylight_cb = ((CheckBox) findViewById(R.id.gmt_daylight_checkbox));
		gmt_daylight_cb.setChecked(bt);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Only Back is consumed, replacing the plain exit with the save prompt; every other key
	// returns false.
	boolean result = false;
    switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
		result = true;
		SaveSettingsDialog();
		break;
	}
    return result;
}	

private void SaveSettingsDialog()
{
// Yes saves and then finishes inside SaveSettings, No finishes without saving, and Cancel has no
// listener, so it just closes the dialog and stays on the screen.
AlertDialog.Builder ad = new AlertDialog.Builder(this);
ad.setTitle(R.string.save_settings_dialog_title);
ad.setMessage(R.string.save_settings_dialog_message);
//кнопка положительного ответа
ad.setPositiveButton(R.string.yes_button_title, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) {
		SaveSettings();
	}
});
ad.setNegativeButton(R.string.no_button_title, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}
});
ad.setNeutralButton(R.string.cancel_button_title, null);
ad.show();	
}

private void SaveSettings()
{
// side-effect part without UI affection
	SQLiteDatabase db = settingsdata.getWritableDatabase();
	
	ContentValues values = new ContentValues();
	values.put(Constants.SERVER, String.valueOf(((EditText)findViewById(R.id.server_edittext)).getText()));
	// Port text that does not parse as an integer, such as an empty field, keeps the stored port.
	try {
		values.put(Constants.PORT, Integer.valueOf(String.valueOf(((EditText)findViewById(R.id.port_edittext)).getText())));
	} catch (NumberFormatException e) {
	}
	TimePicker tp = (TimePicker)findViewById(R.id.gmt_timepicker);
	// Picker hours and minutes become signed minutes, e.g. 5:30 with the negative box checked
	// stores -330.
	int tmp = tp.getCurrentHour() * 60 + tp.getCurrentMinute(); // calculate gmt offset
	CheckBox cb = (CheckBox)findViewById(R.id.gmt_negative_checkbox); // put plus/minus to the correct position
	tmp = cb.isChecked() ? -tmp: tmp;	
	values.put(Constants.GMT_OFFSET,  tmp);
	CheckBox cb1 = (CheckBox)findViewById(R.id.autosync_enable_checkbox);
	tmp = cb1.isChecked() ? 1: 0;	
	values.put(Constants.ENABLE_AUTOSYNC, tmp);

	// tmp still holds the autosync flag here, so the toast reports the state being saved.
	if(tmp == 1) {
		Toast.makeText(this, R.string.autosync_enabled_toast, Toast.LENGTH_SHORT).show();
	} else {
		Toast.makeText(this, R.string.autosync_disabled_toast, Toast.LENGTH_SHORT).show();
	}
	
	CheckBox cb2 = (CheckBox)findViewById(R.id.autosync_autostart_checkbox);
	tmp = cb2.isChecked() ? 1: 0;	
	values.put(Constants.ENABLE_AUTOSTART, tmp);
	TimePicker tp1 = (TimePicker)findViewById(R.id.autosync_timepicker);
	tmp = tp1.getCurrentHour() * 60 + tp1.getCurrentMinute(); // calculate autosync interval
	// A 0:00 interval is stored as 1 minute; SyncService turns it into a Timer period, which must
	// be positive.
	if(tmp == 0) {tmp = 1;}
	values.put(Constants.AUTOSYNC_INTERVAL,  tmp);
	
	// Updates only the row with _id 1, the single row SettingsData inserts.
	db.update(Constants.TABLE_NAME, values, Constants._ID + "=1", null);
	db.close();
	
	// Save settings to SharedPreferences	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Settings.this);
	SharedPreferences.Editor spe = prefs.edit();
	
	// Get daylight saving mode
	CheckBox cb3 = (CheckBox)findViewById(R.id.gmt_daylight_checkbox);
	boolean bt = cb3.isChecked();	
	spe.putBoolean("daylightsaving", bt);
	
	// save settings
	spe.commit();
	
// Leaves only after both the database row and the preference are written.
finish();	
}

public void onClick(View v) {
	// Only the defaults button is registered with this listener.
	switch(v.getId()) {
	case R.id.setdefaults_button:
		SetDefaults();
		break;
}
}

/**
 * Refills the widgets with defaults without storing anything; Back and then Yes are needed to save
 * them, and the daylight-saving box is left as it is.
 */
private void SetDefaults()
{
	// set GMT offset
    TimePicker tp = (TimePicker)findViewById(R.id.gmt_timepicker);
    
    tp.setCurrentHour(0);
    tp.setCurrentMinute(0);
    
    // set autosync interval
    TimePicker tp1 = (TimePicker)findViewById(R.id.autosync_timepicker);
    tp1.setCurrentHour(1);
    tp1.setCurrentMinute(0);

    // set server
    EditText et = (EditText)findViewById(R.id.server_edittext);
    et.setText("time-b.nist.gov");
    
    // set port
    EditText et1 = (EditText)findViewById(R.id.port_edittext);
    et1.setText("13");
    
    CheckBox cb1 = (CheckBox)findViewById(R.id.autosync_enable_checkbox);
    // If this changes the state, the listener disables autostart and the interval picker.
    cb1.setChecked(false);
    
    CheckBox cb2 = (CheckBox)findViewById(R.id.autosync_autostart_checkbox);
    cb2.setChecked(false); // set autostart mode to off
    
    CheckBox cb3 = (CheckBox)findViewById(R.id.gmt_negative_checkbox);
    cb3.setChecked(false); // set GMT negative to off
}

}

/*
 * Shows the sync server and GMT offset from the first row of the settings database, starts or
 * stops the background sync service from a flag in that row, and runs manual syncs. A click on the
 * sync button posts updateTask to the UI handler, which logs, toggles the button, builds a
 * SyncTask and submits it to a single-thread executor. The task reports back only through the
 * public WriteLog and EnableDisableButton methods, which post to guiThread, so they can be called
 * from the worker thread. On the first launch a toast is shown and the settings screen opens after
 * a short delay.
 */
package ru.ixdador.sytrant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class Sytrant extends Activity implements View.OnClickListener {

    public static final String APP_NAME = "Sytrant";
	/**
	 * Receives appended log lines; it is only modified inside runnables posted by guiSetText.
	 */
	private TextView log;		// Log display
	private ScrollView scrollview;
	private View sync_but;
	private SettingsData settingsdata;
	
	// Handling threading stuff
	private Future transPending;
	/**
	 * Created in initThreading during onCreate, so it is bound to the UI thread and everything
	 * posted to it runs there.
	 */
	private Handler guiThread;
	/**
	 * One worker thread, so submitted syncs run one at a time in submission order; it is shut down
	 * in onDestroy.
	 */
	private ExecutorService syncThread;

	/**
	 * Built once in initThreading and reposted by SyncTime on each click of the sync button.
	 */
	private Runnable updateTask;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		/**
		 * Initialization of GUI
		 */
		sync_but = findViewById(R.id.sync_button);
		sync_but.setOnClickListener(this);
		
		log = (TextView) findViewById(R.id.log_textview);
		scrollview = (ScrollView) findViewById(R.id.log_scrollview);
		
		initUI();
		// Must run before anything calls WriteLog or EnableDisableButton, since both post to
		// guiThread, which is null until here.
		initThreading();
		
		// The listener posts to guiThread whenever the service reports an update, but the posted
		// runnable has an empty body.
		SyncService.setUpdateListener(new ServiceUpdateUIListener()
		{
			public void updateUI(int difference)
			{
				guiThread.post(new Runnable() {
					public void run() {
						// TODO боюсь что не нужно здесь ничего
					} // guiThread.run
				});
			}
		});

        //check for first start
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true when it was never stored, and it is cleared right away, so the
        // settings screen opens automatically only on the first launch.
        boolean first_start = prefs.getBoolean(Constants.FIRST_START,true);
        if(first_start) {

            //запишем что это не первый старт в общих преференсах
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe;
            spe = settings.edit();
            spe.putBoolean(Constants.FIRST_START, false);
            spe.commit();
			// открываем настройки с задержкой
			Runnable open_settings = new Runnable() {
				// Runs on its own thread so that the 2-second sleep does not block the UI while
				// the toast is visible.
				public void run() {
					Intent i = new Intent(Sytrant.this, Settings.class);
					try {
						// Sleep if needed
						Thread.sleep(2000);
					} catch (InterruptedException e) {

					}
					//Task of runnable
					startActivityForResult(i, 0);
				}
			};


            //тостируем
            int duration = Toast.LENGTH_LONG; //время
            Toast toast = Toast.makeText(this, R.string.adjust_settings, duration);
            toast.show();
            // передаем запуск активити на поток
            Thread thread = new Thread(null, open_settings, "SytrantThread");
            thread.start();

        }
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_menu_item:
			final Intent settingsIntent = new Intent(this, Settings.class);
			startActivityForResult(settingsIntent, 0);
			return true;
		case R.id.bugreport_menu_item:


            //получим версию
            PackageInfo pi = null;
            PackageManager pm = getPackageManager();
            try {
                pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "support@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Sytrant version " + pi.versionName + " bugreport");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.bugreport_mail_message));

			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.bugreport_send_intent_title)));
			return true;
        case R.id.starcomment_menu_item:
            // Opens the app's store page; if this throws, the exception message is shown in a
            // toast instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));

            } catch (Exception e) {
                Toast.makeText(Sytrant.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return true;
		case R.id.about_menu_item:
			final Intent aboutIntent = new Intent(this, About.class);
			startActivity(aboutIntent);
			return true;
		case R.id.exit_menu_item:
			finish();
			return true;
		}
		return false;
	}

	
	
	// обновляем вкл/выкл сервис
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Runs for any request and result code: it reloads the settings so that a changed
			// server, offset or service flag takes effect at once.
			initUI();
	}

						  
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes the activity; all other keys return false without calling the
		// superclass.
		switch (keyCode) {
		// Process the back button
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return false;
	}

    @Override
    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sync_button:
				SyncTime();
				break;
			default:
				break;
		}
    }

	@Override
	protected void onDestroy() {
		// shutdownNow also interrupts a sync that is still running on the worker thread.
		syncThread.shutdownNow();
		super.onDestroy();
	}

    /**
     * Thread-safe logging
     *
     * @param text Message text.
     */
	public void WriteLog(String text) {
		// Log инфрмация на UI
		guiSetText(log, text);
	}
	
    /**
     * Thread-safe logging
     *
     * @param string_resource_id Message (string resource).
     */
	public void WriteLog(int string_resource_id) {
		// Log инфрмация на UI
		String tmp = this.getResources().getString(string_resource_id);
		guiSetText(log, tmp);
	}

    /**
     * Thread-safe logging
     *
     * @param text Message text.
     * @param string_resource_id Message suffix (string resource).
     */
	public void WriteLog(String text, int string_resource_id) {
		// Log инфрмация на UI
		String tmp = text + " " + this.getResources().getString(string_resource_id);
		guiSetText(log, tmp);
	}
	
	/**
	 * Posting to guiThread makes this callable from any thread; each text gets a leading newline,
	 * and the scroll is posted again so that it runs after the appended text has been laid out.
	 */
	private void guiSetText(final TextView view, final String text) {
		guiThread.post(new Runnable() { 
			public void run() {
				view.append("\n" + text);
				scrollview.post(new Runnable() {
					public void run()
					{
						scrollview.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
	}

	public void EnableDisableButton() {
		EnableDisableView(sync_but);		
	}
	
	/**
	 * This flips the current state instead of setting it, so calls must come in pairs: updateTask
	 * disables the button (enabled to disabled) and SyncTask's run flips it back (disabled to
	 * enabled).
	 */
	private void EnableDisableView(final View view) {
		guiThread.post(new Runnable() { 
			public void run() {
				// TODO: disable every button
				view.setEnabled(!view.isEnabled());
			} // run()
		});
	}


    /**
     * Initialization of UI
     */
	private void initUI() {

        // установим сервис
        settingsdata = new SettingsData(this);
        SQLiteDatabase db = settingsdata.getReadableDatabase();
        // No selection is given and moveToNext moves to the first row; columns are read by index,
        // with 1 the server, 3 the GMT offset and 4 the service flag.
        Cursor cursor = db.query(Constants.TABLE_NAME, Constants.FROM, null,null, null, null, null);
        this.startManagingCursor(cursor);
        cursor.moveToNext();
        // выведем на экран сервер и гмт
        TextView tv = (TextView) findViewById(R.id.gmt_textview);
        int tmp = cursor.getInt(3);
        tv.setText(String.valueOf(tmp));
        TextView tv1 = (TextView) findViewById(R.id.server_textview);
        tv1.setText(cursor.getString(1));


        // Passes the activity to the service before the service is started below.
        SyncService.setMainActivity(this);
        tmp = cursor.getInt(4);
        // теперь нужно запустить сервис
        Intent svc = new Intent(this, SyncService.class);
        // A flag of 1 stops and then starts the service, so a running instance restarts with the
        // current settings; any other value just stops it.
        if (tmp == 1){
            stopService(svc);
            startService(svc);
        }
        else
        {
            stopService(svc);
        }
        db.close();
	}
	
    /**
     * Initialization of various threading-related handles
     */
	private void initThreading() {		
		guiThread = new Handler();
		syncThread = Executors.newSingleThreadExecutor();
		updateTask = new Runnable() {
			public void run() {
				
				// A sync that is still pending or running is cancelled, with interruption, before
				// a new one is submitted.
				if (transPending != null) {
					transPending.cancel(true);
				}
				
				WriteLog(R.string.log_start_sync_message);
				
				// The button is disabled before submission; the sync task toggles it back once it
				// finishes.
				EnableDisableButton();
                
                try {
					// The SyncTask constructor reads the server, port and offset from the database
					// here on the UI thread, so the settings as of the click are used.
					SyncTask syncTask = new SyncTask(Sytrant.this);

					// дернем метод Синхронизации
					transPending = syncThread.submit(syncTask);

				} catch (RejectedExecutionException e) {
					WriteLog(R.string.log_error_start_sync_message);
				}
							
			} // updateTask.run
		};
	}
	
	private void SyncTime() {
			// Removing a queued but not yet started updateTask merges rapid repeated clicks into
			// one run; a delay of 0 queues it behind the UI messages already pending.
			guiThread.removeCallbacks(updateTask);
			guiThread.postDelayed(updateTask, 0);
	}

}

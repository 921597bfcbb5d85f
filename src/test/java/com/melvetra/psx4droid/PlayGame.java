package com.melvetra.psx4droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's part: opens EmulatorActivity with a VIEW intent for -Dgame, as a file manager
 * does, then carries out the user's -Dsteps (separated by ';') and prints what the stand-in core
 * was told. The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame extends ExternalResource
{
	ActivityController<EmulatorActivity> controller;
	EmulatorActivity activity;
	ListActivity picker;
	Service service;
	private int logsShown;
	private Dialog dialogShown;
	private Toast toastShown;
	private int reportsShown;

	@Test
	public void play()
	{
		open(System.getProperty("game"));
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank())
				step(step.trim());
		}
	}

	/* Android ends the game's process once a test is over */
	@Override
	protected void after()
	{
		if (activity != null && !activity.isFinishing())
			activity.finish();
	}

	void open(String path)
	{
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		// Robolectric gives android.os.Build's classes a field that ACRA's BUILD collector can't read
		ACRA.getConfig().setCustomReportContent(Arrays.stream(ACRAConstants.DEFAULT_REPORT_FIELDS)
				.filter(field -> field != ReportField.BUILD).toArray(ReportField[]::new));
		controller = Robolectric.buildActivity(EmulatorActivity.class, view(path)).setup();
		activity = controller.get();
		activity.surfaceChanged(activity.getViewRun().getHolder(), 0, activity.getViewRun().getWidth(), activity.getViewRun().getHeight());
		report("open " + path + ", surface " + activity.getViewRun().getWidth() + "x" + activity.getViewRun().getHeight());
	}

	private static Intent view(String path)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
	}

	/* One thing the user does */
	void step(String step)
	{
		String[] words = step.split("\\s+");
		float x = words.length > 2 && !words[0].equals("set") ? Float.parseFloat(words[1]) : 0;
		float y = words.length > 2 && !words[0].equals("set") ? Float.parseFloat(words[2]) : 0;

		switch (words[0]) {
		case "key":
			key(KeyEvent.ACTION_DOWN, words[1]);
			key(KeyEvent.ACTION_UP, words[1]);
			break;
		case "down":
		case "up":
			key(words[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, words[1]);
			break;
		case "menu":
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier("menu_" + words[1], "id", activity.getPackageName()));
			break;
		case "choose":
			AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
			if (words[1].equals("yes") || words[1].equals("no"))
				dialog.getButton(words[1].equals("yes") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
			else
				shadowOf(dialog).clickOnItem(Integer.parseInt(words[1]));
			break;
		case "pick":
			pick(Integer.parseInt(words[1]));
			break;
		case "touch":
		case "release":
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, words[0].equals("touch") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0));
			break;
		case "tilt":
			SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 9.8f}).build());
			break;
		case "roll":
			MotionEvent roll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
			roll.setSource(InputDevice.SOURCE_TRACKBALL);
			activity.dispatchTrackballEvent(roll);
			break;
		case "set":
			set(words[1], words.length > 2 ? words[2] : "");
			break;
		case "open":
			if (activity.isFinishing()) {
				open(words[1]);
				return;
			}
			controller.newIntent(view(words[1]));
			break;
		case "turn":
			RuntimeEnvironment.setQualifiers("+" + words[1]);
			controller.configurationChange();
			break;
		case "pause":
			controller.pause().windowFocusChanged(false);
			break;
		case "resume":
			controller.resume().windowFocusChanged(true);
			break;
		case "crash":
			activity.nativeCrashed();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
		report(step);
	}

	private void key(int action, String code)
	{
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.keyCodeFromString(code), 0));
	}

	/* Picks item n of the list that the game started for a result, and hands the result back */
	private void pick(int n)
	{
		ListView list = picker.getListView();
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		if (picker.isFinishing()) {
			shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			picker = null;
			show();
		}
	}

	/* Changes a setting on the Settings screen, opened from the game's menu */
	private void set(String name, String value)
	{
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		hide();
		ActivityController<EmulatorSettings> settings = Robolectric.buildActivity(EmulatorSettings.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		Preference pref = settings.get().findPreference(name);

		if (pref instanceof CheckBoxPreference)
			((CheckBoxPreference)pref).setChecked(Boolean.parseBoolean(value));
		else if (pref instanceof ListPreference)
			((ListPreference)pref).setValue(value);
		else
			((EditTextPreference)pref).setText(value);
		settings.pause().stop().destroy();
		show();
	}

	/* Another screen covers the game, and its surface goes */
	private void hide()
	{
		controller.pause().windowFocusChanged(false).stop();
		activity.surfaceDestroyed(activity.getViewRun().getHolder());
	}

	/* The game shows again, with its surface laid out anew */
	private void show()
	{
		controller.restart().start().resume();
		activity.surfaceChanged(activity.getViewRun().getHolder(), 0, activity.getViewRun().getWidth(), activity.getViewRun().getHeight());
		controller.windowFocusChanged(true);
	}

	boolean told(String message)
	{
		return ShadowLog.getLogsForTag("core").stream().anyMatch(log -> log.msg.equals(message));
	}

	String lastTold()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("core");
		return logs.get(logs.size() - 1).msg;
	}

	/* Prints what the core was told, and what the user sees of the app */
	private void report(String step)
	{
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("> " + step);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("core");
		for (; logsShown < logs.size(); logsShown++)
			System.out.println("  core: " + logs.get(logsShown).msg);

		if (ShadowToast.getLatestToast() != toastShown)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toastShown = ShadowToast.getLatestToast();

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog != dialogShown)
			System.out.println("  dialog: " + shadowOf((AlertDialog)dialog).getTitle() + (((AlertDialog)dialog).getListView() != null
					? " " + List.of(shadowOf((AlertDialog)dialog).getItems()) : " (yes / no)"));
		dialogShown = dialog != null && dialog.isShowing() ? dialog : null;

		String[] reports = activity.getApplication().getFilesDir().list((dir, name) -> name.endsWith(".stacktrace"));
		if (reports != null && reports.length > reportsShown)
			System.out.println("  crash reports: " + List.of(reports));
		reportsShown = reports != null ? reports.length : 0;

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null) {
			service = Robolectric.buildService(EmulatorService.class, started).create().startCommand(0, 1).get();
			System.out.println("  service in the foreground: " + shadowOf(service).getLastForegroundNotification().extras.get("android.title"));
		}
		if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && service != null) {
			service.onDestroy();
			System.out.println("  service stopped" + (shadowOf(service).isForegroundStopped() ? "" : ", still in the foreground"));
			service = null;
		}

		if (picker == null && shadowOf(activity).peekNextStartedActivityForResult() != null) {
			Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
			Class<? extends ListActivity> list = request.getComponent().getClassName().endsWith("FileChooser")
					? FileChooser.class : StateSlotsActivity.class;
			hide();
			picker = Robolectric.buildActivity(list, request).setup().get();
		}
		for (int i = 0; picker != null && i < picker.getListAdapter().getCount(); i++)
			System.out.println("  " + i + ") " + picker.getListAdapter().getItem(i));

		if (activity.isFinishing())
			System.out.println("  the game is closed");
	}
}

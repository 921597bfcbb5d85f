/*
 * Hosts a running game. On a view intent it creates the native emulator instance and builds a
 * frame layout that holds the video surface and an optional on-screen keypad. It then applies
 * stored settings, loads the BIOS and the game image named by the intent's data path, and starts
 * the render view. Hardware keys, the tilt sensor, the touch keypad and the trackball are merged
 * into one bitmask of pad bits and pushed to the emulator through onGameKeyChanged. Save states,
 * CD swaps and settings run as separate activities whose results return through onActivityResult,
 * keyed by request code, while focus and lifecycle callbacks pause and resume emulation and finish
 * tears the instance down.
 */
package com.melvetra.psx4droid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.androidemu.EmuMedia;
import com.androidemu.Emulator;
import com.androidemu.EmulatorViewRun;
import com.melvetra.psx4droid.input.GameKeyListener;
import com.melvetra.psx4droid.input.Keyboard;
import com.melvetra.psx4droid.input.SensorKeypad;
import com.melvetra.psx4droid.input.VirtualKeypad;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.List;

import org.acra.ErrorReporter;

public class EmulatorActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener, EmulatorViewRun.OnTrackballListener, GameKeyListener
{
	/** Constants */
	private static final String LOG_TAG = "psx4droid";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * decide whether the returned path is loaded, saved to or inserted as a CD.
	 */
	private static final int REQUEST_LOAD_STATE = 1;
	private static final int REQUEST_SAVE_STATE = 2;
	private static final int REQUEST_CD = 3;

	/**
	 * Dialog ids for showDialog; onCreateDialog maps each id to its builder, and the activity
	 * keeps the built dialog for reuse on later calls.
	 */
	private static final int DIALOG_QUIT_GAME = 1;
	private static final int DIALOG_REPLACE_GAME = 2;

	/* Gamepad direction bits */
	private static final int GAMEPAD_PAD_UP = 1;
	/**
	 * Each direction owns one bit of the key-state mask, so several directions and buttons can be
	 * held at once and combined with bitwise OR.
	 */
	private static final int GAMEPAD_PAD_LEFT = 4;
	private static final int GAMEPAD_PAD_DOWN = 16;
	private static final int GAMEPAD_PAD_RIGHT = 64;
	
	/**
	 * All four direction bits together (1|4|16|64 = 85), used by flipGameKeys to clear the
	 * directions before writing mirrored ones.
	 */
	private static final int GAMEPAD_DIRECTION = 	GAMEPAD_PAD_UP | GAMEPAD_PAD_LEFT | 
													GAMEPAD_PAD_RIGHT | GAMEPAD_PAD_DOWN;
	/**
	 * Opposite-direction pairs; onGameKeyChanged clears a pair when both of its bits are set, so
	 * the emulator never sees left and right held together.
	 */
	private static final int GAMEPAD_LEFT_RIGHT = 	GAMEPAD_PAD_LEFT | GAMEPAD_PAD_RIGHT;
	private static final int GAMEPAD_UP_DOWN = 		GAMEPAD_PAD_UP | GAMEPAD_PAD_DOWN;

	/** Objects */
	private Emulator emulator = null;
	private EmulatorViewRun emulatorViewRun = null;
	private Keyboard keyboard;
	private SensorKeypad sensor;
	private VirtualKeypad vkeypad;
	private FrameLayout videoLayout;
	private View keyboardView;

	/** Settings */
	private boolean flipScreen;
	/**
	 * Multiplier for trackball motion, derived from the stored setting as value * 5 + 10, so a
	 * setting of 2 gives 20.
	 */
	private int trackballSensitivity;
	/**
	 * Android key codes read from settings; onKeyDown compares each incoming key against these
	 * before any default handling.
	 */
	private int quickSaveKey;
	private int quickLoadKey;
	private int screenshotKey;
	private int fastForwardKey;
	
	/**
	 * Toggled by onFastForward; when a new speed setting arrives while this is true, the speed is
	 * applied at once.
	 */
	private boolean inFastForward;
	private float fastForwardSpeed;

	/** Miscellaneous */
	private Rect surfaceRegion = new Rect();
	/**
	 * Created on the first screenshot and then reused for every later one.
	 */
	private MediaScanner mediaScanner = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Everything below reads the game path from getIntent().getData(), so any launch that is
		// not a view intent ends right away.
		if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			finish();
			return;
		}

		/* Restart the browser if it is running */
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		
		// Walks the running processes and asks the activity manager to restart the browser package
		// when a matching process is found; any exception from that request is ignored.
		List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();

		if (procInfo != null) {
			for (int i = 0; i < procInfo.size(); i++) {
				if ("com.android.browser".matches(procInfo.get(i).processName)) {
					try {
						am.restartPackage("com.android.browser");
					} catch (Exception e) {
					}
				}
			}
		}
		
		/* Set Activity to Settings Activity */
		EmulatorSettings.SetSettingsActivity(this);
		// Both classes get a static handle to this activity before any settings are read or any
		// keypad is built.
		VirtualKeypad.SetSettingsActivity(this);
		
		/* Disable Window Title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* Volume Control Stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Create Emulator Object */
		File dataDir = getDir("data", Context.MODE_PRIVATE);		
		// The emulator works under the app-private directory named "data", which getDir creates if
		// it does not exist.
		emulator = Emulator.createInstance(getApplicationContext(), dataDir.getAbsolutePath());

		/* Content view */
		videoLayout = new FrameLayout(this);
		setContentView(videoLayout);
		
		/* Video Surface */
		emulatorViewRun = new EmulatorViewRun(this);
		// The activity receives surface callbacks and touch events from the render view; focus is
		// requested so hardware keys reach it.
		emulatorViewRun.getHolder().addCallback(this);
		emulatorViewRun.setOnTouchListener(this);
		emulatorViewRun.requestFocus();
		videoLayout.addView(emulatorViewRun);

		// The keyboard listens on the render view and reports changes back to this activity
		// through the GameKeyListener callback.
		keyboard = new Keyboard(emulatorViewRun, this);

		// Each entry is a raw setting key whose first character is stripped in preferenceChanged.
		// The loop must run after the layout and render view exist, because the trackball and
		// on-screen keypad branches attach to them.
		String[] prefs = {"BfullScreenMode", "SrefreshRate", "BsoundEnabled",
				"BenableTrackball", "JtrackballSensitivity", "BenableSensor",
				"BenableVKeypad", "Sorientation", "BuseInputMethod", "KquickLoad",
				"KquickSave", "KfastForward", "Kscreenshot", "BspuIrq",
				"BshowFPS", "BenableFrameskip", "BrcntFix", "ScycleMult2",
				"BcddaEnabled", "SscaleMode"};
		for (String pref : prefs) {
			preferenceChanged(pref);
		}

		// Runs once the keyboard exists, since it clears and refills that keyboard's key map.
		loadKeyBindings();

		emulator.setOption("enableSRAM", "true");

		// BIOS loading is tried only when all five setting fields are present; if any is null this
		// step is skipped and the game loads without it. A value starting with ';' counts as a
		// failure just like a failed load.
		String[] bios = EmulatorSettings.ReadSetting("LbiosFile", -1, EmulatorActivity.this);

		if (bios[0] != null && bios[1] != null && bios[2] != null && bios[3] != null && bios[4] != null &&
			(bios[1].charAt(0) == ';' || emulator.loadBIOS(bios[1]) == false)) {
				Toast.makeText(this, R.string.load_bios_failed, Toast.LENGTH_LONG).show();
				finish();
				return;
		}

		if (!loadROM())
			finish();
		else {
			// The quick slot is restored only when the stored value is exactly "true", and this
			// happens before the render view starts.
			String[] quick = EmulatorSettings.ReadSetting("BquickLoadOnStart2", -1, EmulatorActivity.this);

			if (quick[0] != null && quick[1] != null && quick[2] != null && quick[3] != null && quick[4] != null
			 && quick[1].equals("true")) {
				quickLoad();
			}
	
			emulatorViewRun.start();

			// Starts the companion service with its foreground action; finish stops it again.
			startService(new Intent(this, EmulatorService.class).setAction("com.androidemu.actions.FOREGROUND"));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		/* Pass on Configuration Changes to the superclass */
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses emulation and detaches the sensor listener so tilt changes are not delivered
		// while the activity is in the background.
		if (emulator != null)
			emulator.pause();
		
		if (sensor != null)
			sensor.setGameKeyListener(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reattaches the sensor, which also covers a sensor created by a settings change made
		// while this activity was paused.
		if (sensor != null)
			sensor.setGameKeyListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Clearing the keypads and the emulator's key mask on focus gain stops a key that was held
		// when focus was lost from staying pressed. Emulation resumes only if a ROM is loaded.
		if (hasFocus) {
			/* Reset keypads */
			if (keyboard != null)
				keyboard.reset();

			if (vkeypad != null)
				vkeypad.reset();

			/* Resume emulator */
			if (emulator != null) {
				emulator.setKeyStates(0);

				if (emulator.isROMLoaded())
					emulator.resume();
			}
		} else {
			/* Pause emulator */
			if (emulator != null && emulator.isROMLoaded())
				emulator.pause();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent is kept until the user answers the replace dialog; the current game stays
		// loaded and paused meanwhile.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			newIntent = intent;

			if (emulator != null)
				emulator.pause();

			showDialog(DIALOG_REPLACE_GAME);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
		case DIALOG_QUIT_GAME:
			dialog = createQuitGameDialog();
			break;

		case DIALOG_REPLACE_GAME:
			dialog = createReplaceGameDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res;

		// User-bound keys are checked first, so they win even over Back; camera and search keys
		// are swallowed so the system does not act on them.
		if (keyCode == quickLoadKey) {
			quickLoad();
			res = true;
		} else if (keyCode == quickSaveKey) {
			quickSave();
			res = true;
		} else if (keyCode == fastForwardKey) {
			onFastForward();
			res = true;
		} else if (keyCode == screenshotKey) {
			onScreenshot();
			res = true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_SEARCH) {
			res = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The quit dialog takes window focus, which also pauses through onWindowFocusChanged;
			// closing it without quitting returns focus and resumes.
			if (emulator != null)
				emulator.pause();

			showDialog(DIALOG_QUIT_GAME);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		/* Inflate emulator menu */
		getMenuInflater().inflate(R.menu.emulator, menu);

		/* Show menu */
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res;

		// Load, save and CD eject return through onActivityResult; settings runs as a plain
		// activity whose changes reach this one through preferenceChanged.
		switch (item.getItemId()) {
		case R.id.menu_load_state:
			onLoadState();
			res = true;
			break;

		case R.id.menu_save_state:
			onSaveState();
			res = true;
			break;

		case R.id.menu_settings:
			startActivity(new Intent(this, EmulatorSettings.class));
			res = true;
			break;
			
		case R.id.menu_ejectcd:
			onEjectCD();
			res = true;
			break;
			
		case R.id.menu_screenshot:
			onScreenshot();
			res = true;
			break;

		case R.id.menu_close:
			finish();
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each result carries the chosen file as a URI, and only its path part is passed on; a
		// cancelled result does nothing.
		switch (requestCode) {
		case REQUEST_LOAD_STATE:
			if (resultCode == RESULT_OK)
				loadState(data.getData().getPath());
			break;

		case REQUEST_SAVE_STATE:
			if (resultCode == RESULT_OK)
				saveState(data.getData().getPath());
			break;
		case REQUEST_CD:
			if (resultCode == RESULT_OK)
				ejectCD(data.getData().getPath());
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		
		// Unloads the ROM and destroys the shared emulator instance before the activity is torn
		// down.
		if (emulator != null) {
			emulator.unloadROM();
			Emulator.destroyInstance();
		}
		
		stopService(new Intent(this, EmulatorService.class));
		
		/* Load the system ICU libraries manually if they are present */
		try {
			// Loads the system ICU libraries by absolute path if present and readable; a failed
			// load is only logged.
			File icuucFile = new File("/system/lib/libicuuc.so");
			if ((icuucFile.exists()) && (icuucFile.canRead())) {
				System.load("/system/lib/libicuuc.so");
			}
		
			File icudataFile = new File("/system/lib/libicudata.so");
			if ((icudataFile.exists()) && (icudataFile.canRead())) {
				System.load("/system/lib/libicudata.so");
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		super.finish();
	}

	private static int getScalingMode(String scaleMode)
	{
		// Maps the scale setting to the media layer's mode number: "proportional" gives 0,
		// "stretch" gives 1, and any other value gives 2.
		return (scaleMode.equals("proportional")) ? 0 : 
				(scaleMode.equals("stretch")) ? 1 : 2;
	}
	
	private static int getScreenOrientation(String orientation)
	{
		// Any value other than "landscape" or "portrait" leaves orientation to the system.
		return (orientation.equals("landscape")) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : 
				 (orientation.equals("portrait")) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : 
					 ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
	 
	public void preferenceChanged(String rawKey)
	{		
		// ReadSetting returns five fields, of which index 1 holds the value. If any field is null
		// the setting is treated as absent and nothing changes.
		String[] value = EmulatorSettings.ReadSetting(rawKey, -1, EmulatorActivity.this);
		// Strips the one-character prefix, so "BsoundEnabled" is matched as "soundEnabled".
		String key = rawKey.substring(1);

		if (value[0] == null || value[1] == null || 
			value[2] == null || value[3] == null || value[4] == null) { 
			return;
		}

		// Any key beginning with "gamepad" triggers a full reload of the key map rather than a
		// single binding change.
		if (key.startsWith("gamepad")) {
			loadKeyBindings();
		} else if ("fullScreenMode".equals(key)) {
			/* Get Window Parameters */
			WindowManager.LayoutParams winParams = getWindow().getAttributes();

			/* Set Full Screen Flag */
			if (value[1].equals("true")) {
				winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			} else {
				winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			}

			/* Change Window Parameters */
			getWindow().setAttributes(winParams);
		} else if ("flipScreen".equals(key)) {
			/* Set Flip Screen Flag */
			flipScreen = false;

			/* Only Enable Screen Flip when in LANDSCAPE */
			if (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE)
				flipScreen = value[1].equals("true");

			emulator.setOption(key, value[1]);
		} else if ("fastForwardSpeed".equals(key)) {
			// Drops the last character of the value before parsing, so a value such as "2x" gives
			// 2.0.
			fastForwardSpeed = Float.parseFloat(value[1].substring(0, value[1].length() - 1));

			if (inFastForward)
				setGameSpeed(fastForwardSpeed);
		} else if ("frameSkipMode".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("maxFrameSkips".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("refreshRate".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("cycleMult2".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("cdromPrecise".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("soundEnabled".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("cddaEnabled".equals(key)) {
			emulator.setOption(key, value[1]);
		} else if ("enableTrackball".equals(key)) {
			if (emulatorViewRun != null) {
				// Passing null removes the listener, so trackball motion stops reaching
				// onTrackball.
				emulatorViewRun.setOnTrackballListener((value[1].equals("true")) ? this : null);
			}
		} else if ("trackballSensitivity".equals(key)) {
			trackballSensitivity = (Integer.valueOf(value[1]) * 5) + 10;
		} else if ("enableSensor".equals(key)) {
			// An existing sensor keypad is kept when the setting stays on; turning it off only
			// drops the reference.
			if (value[1].equals("true")) {
				if (sensor == null) {
					sensor = new SensorKeypad(this);
				}
			} else {
				sensor = null;
			}
		} else if ("enableVKeypad".equals(key)) {
			if (value[1].equals("true")) {
				// Any old keypad is destroyed before a new one is built and added on top of the
				// video surface, so two keypads are never stacked in the layout.
				if (vkeypad != null)
					vkeypad.destroy();

				vkeypad = new VirtualKeypad(this);
				vkeypad.init(vkeypad, this);
				videoLayout.addView(vkeypad);
			} else {
				if (vkeypad != null) {
					vkeypad.destroy();
					vkeypad = null;
				}
			}
		} else if ("scaleMode".equals(key)) {
			EmuMedia.setScaleMode(getScalingMode(value[1]));
			// The emulator gets a boolean here: "true" for any mode other than proportional.
			emulator.setOption(key, (getScalingMode(value[1]) != 0) ? "true" : "false");
		} else if ("filterMode".equals(key)) {
			EmuMedia.setFilterMode((value[1].equals("true")) ? 1 : 0);
		} else if ("orientation".equals(key)) {
			setRequestedOrientation(getScreenOrientation(value[1]));
		} else if ("useInputMethod".equals(key)) {
			// setFlags with FLAG_ALT_FOCUSABLE_IM as the mask clears that flag when the input
			// method is enabled and sets it otherwise.
			getWindow().setFlags(value[1].equals("true") ? 0 : WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		} else if ("quickLoad".equals(key)) {
			quickLoadKey = Integer.valueOf(value[1]);
		} else if ("quickSave".equals(key)) {
			quickSaveKey = Integer.valueOf(value[1]);
		} else if ("fastForward".equals(key)) {
			fastForwardKey = Integer.valueOf(value[1]);
		} else if ("screenshot".equals(key)) {
			screenshotKey = Integer.valueOf(value[1]);
		} else if ("spuIrq".equals(key)) {
			emulator.setOption(key, (value[1].equals("true")) ? "true" : "false");
		} else if ("rcntFix".equals(key)) {
			emulator.setOption(key, (value[1].equals("true")) ? "true" : "false");
		} else if ("showFPS".equals(key)) {
			emulator.setOption(key, (value[1].equals("true")) ? "true" : "false");
		} else if ("enableFrameskip".equals(key)) {
			emulator.setOption(key, (value[1].equals("true")) ? "true" : "false");
		}
	}

	@Override
	public void onGameKeyChanged()
	{
		// The keyboard is always read first; the sensor bits are ORed in after it.
		int keyStates = keyboard.getKeyStates();

		if (sensor != null)
			keyStates |= sensor.getKeyStates();

		// Only keyboard and sensor bits are mirrored here; the touch keypad gets flipScreen in
		// onTouch and handles its own mirroring, so its bits are added after the flip.
		if (flipScreen)
			keyStates = flipGameKeys(keyStates);

		if (vkeypad != null)
			keyStates |= vkeypad.getKeyStates();

		// Left plus right (4|64 = 68) is cleared entirely, and so is up plus down, leaving the
		// other buttons untouched.
		if ((keyStates & GAMEPAD_LEFT_RIGHT) == GAMEPAD_LEFT_RIGHT)
			keyStates &= ~GAMEPAD_LEFT_RIGHT;

		if ((keyStates & GAMEPAD_UP_DOWN) == GAMEPAD_UP_DOWN)
			keyStates &= ~GAMEPAD_UP_DOWN;

		if (emulator != null)
			emulator.setKeyStates(keyStates);
	}

	/* Called when user moves Trackball */
	@Override
	public boolean onTrackball(MotionEvent event)
	{
		boolean res;
		float xValue = event.getX();
		float yValue = event.getY();

		/* Flip Values if Flip Screen */
		if (flipScreen) {
			xValue = -xValue;
			yValue = -yValue;
		}

		// Motion is scaled and truncated toward zero: with sensitivity 20, x = 0.3 gives 6 steps
		// right, while x = -0.04 gives -0.8, which becomes 0, so no key is pressed.
		int xSteps = (int)(trackballSensitivity * xValue);
		int ySteps = (int)(trackballSensitivity * yValue);

		int xKeyCode = 0;
		int yKeyCode = 0;

		if (xSteps < 0)
			xKeyCode = GAMEPAD_PAD_LEFT;
		else if (xSteps > 0)
			xKeyCode = GAMEPAD_PAD_RIGHT;

		if (ySteps < 0)
			yKeyCode = GAMEPAD_PAD_UP;
		else if (ySteps > 0)
			yKeyCode = GAMEPAD_PAD_DOWN;

		// The event is consumed only when at least one axis produced a direction.
		if (xKeyCode != 0 || yKeyCode != 0) {
			if (emulator != null)
				emulator.processTrackball(xKeyCode, Math.abs(xSteps), yKeyCode, Math.abs(ySteps));

			res = true;
		} else {
			res = false;
		}

		return res;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The keypad is destroyed along with the surface but the field keeps its reference, so
		// later touch and resize calls still reach it.
		if (vkeypad != null) {
			vkeypad.destroy();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		/* Resize the virtual keypad on surface change */
		if (vkeypad != null) {
			// Keeps the keypad's layout matched to the surface's new pixel size.
			vkeypad.resize(width, height);
		}
	}

	/* Called when a touch happens. */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean res;
		
		if (vkeypad != null) {
			res = vkeypad.onTouch(event, flipScreen);
		} else {
			res = false;
		}

		return res;
	}

	/* Flip Gamepad */
	private int flipGameKeys(int keyStates)
	{
		// Keeps the non-direction bits and mirrors the pad: LEFT|UP (5) becomes RIGHT|DOWN (80).
		int newKeyStates = keyStates & ~GAMEPAD_DIRECTION;

		/* Reverse Left to Right */
		if ((keyStates & GAMEPAD_PAD_LEFT) != 0)
			newKeyStates |= GAMEPAD_PAD_RIGHT;

		if ((keyStates & GAMEPAD_PAD_RIGHT) != 0)
			newKeyStates |= GAMEPAD_PAD_LEFT;

		/* Reverse Up to Down */
		if ((keyStates & GAMEPAD_PAD_UP) != 0)
			newKeyStates |= GAMEPAD_PAD_DOWN;

		if ((keyStates & GAMEPAD_PAD_DOWN) != 0)
			newKeyStates |= GAMEPAD_PAD_UP;

		return newKeyStates;
	}
	
	private void loadKeyBindings()
	{
		// gameKeys, gameKeysPref and the defaults are read by the same index, so all three must
		// list the keys in the same order.
		int[] gameKeys = EmulatorSettings.gameKeys;
		int[] defaults = DefaultPreferences.getKeyMappings(this);

		keyboard.clearKeyMap();

		String [] gameKeysPref = EmulatorSettings.gameKeysPref;

		for (int i = 0; i < gameKeysPref.length; i++) {
			String[] value;

			value = EmulatorSettings.ReadSetting(gameKeysPref[i], -1, EmulatorActivity.this);

			// A binding with any missing field falls back to its default key code; otherwise the
			// stored value is parsed as an integer key code.
			if (value[0] == null || value[1] == null ||
				value[2] == null || value[3] == null || value[4] == null)
				keyboard.mapKey(gameKeys[i], defaults[i]);
			else
				keyboard.mapKey(gameKeys[i], Integer.valueOf(value[1]));
		}
	}

	private Dialog createQuitGameDialog()
	{
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Item 1 falls through to item 2 on purpose, so it quick-saves and then quits;
				// item 2 only quits, and item 0 simply closes the dialog.
				switch (which) { 
				case 1:
					quickSave();
				case 2:
					finish();
					break;
				}
			}
		};

		
		Dialog dialog =
			new AlertDialog.Builder(this)
				.setTitle(R.string.quit_game_title)
		   		.setItems(R.array.exit_game_options, onClick)
		    	.create();

		return dialog;
	}

	/**
	 * Static, so it outlives this activity object; it holds the pending intent between onNewIntent
	 * and the user's answer.
	 */
	private static Intent newIntent;

	private Dialog createReplaceGameDialog()
	{
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// loadROM reads the path from getIntent(), so the pending intent must be
					// installed first. The dialog cannot be cancelled, so one of its buttons
					// always clears the field.
					setIntent(newIntent);
					loadROM();
				}

				newIntent = null;
			}
		};

		Dialog dialog =
			new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.replace_game_title)
				.setMessage(R.string.replace_game_message)
				.setPositiveButton(android.R.string.yes, onClick)
				.setNegativeButton(android.R.string.no, onClick)
				.create();

		return dialog;
	}

	private boolean isROMSupported(String path)
	{
		// The whole path is lowercased before comparing suffixes, so filter entries only match
		// when they are lowercase themselves.
		path = path.toLowerCase();
		String[] romExtensions = getResources().getStringArray(R.array.file_chooser_filters);

		for (String extension : romExtensions) {
			if (path.endsWith(extension))
				return true;
		}

		return false;
	}

	private boolean loadROM()
	{
		String romPath = getIntent().getData().getPath();
		boolean res;

		// Both failure paths show a toast and call finish before returning false.
		if (!isROMSupported(romPath)) {
			Toast.makeText(this, R.string.rom_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			res = false;
		} else {
			if (emulator.loadROM(romPath) == false) {
				Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_SHORT).show();
				finish();
				res = false;
			} else {
				// A newly loaded game starts with the fast-forward flag off.
				inFastForward = false;
				res = true;
			}
		}

		return res;
	}

	private void onLoadState()
	{
		Intent intent = new Intent(this, StateSlotsActivity.class);
		// The slot screen receives the game's URI so it can list that game's state files; the
		// extra flag switches it to save mode.
		intent.setData(getIntent().getData());
		startActivityForResult(intent, REQUEST_LOAD_STATE);
	}

	private void onSaveState()
	{
		Intent intent = new Intent(this, StateSlotsActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtra("saveMode", true);
		startActivityForResult(intent, REQUEST_SAVE_STATE);
	}

	private void onEjectCD(){
	
		Intent intent = new Intent(this, FileChooser.class);
		// The chooser starts with no data and lists only files that match the same filters used
		// for ROMs.
		intent.setData(null);
		intent.putExtra("title",
			getResources().getString(R.string.title_select_rom));
		intent.putExtra("filters",
			getResources().getStringArray(R.array.file_chooser_filters));
		startActivityForResult(intent, REQUEST_CD);
		
	}
	private void setGameSpeed(float speed)
	{
		emulator.setOption("gameSpeed", Float.toString(speed));
	}

	private void onFastForward()
	{
		// Each press flips between the configured fast speed and normal speed 1.0.
		inFastForward = !inFastForward;
		setGameSpeed((inFastForward) ? fastForwardSpeed : 1.0f);
	}

	private void onScreenshot()
	{
		final String SCREENSHOT_DIR = "/sdcard/screenshot";
		final String IMAGE_MIME_TYPE = "image/png";
		File screenshotDir;
		File screenshotPng;
		FileOutputStream outputStream;
		Bitmap screenshot;

		/* Make sure we can write to directory */
		screenshotDir = new File(SCREENSHOT_DIR);
		// mkdir creates only the last directory level; if it cannot be created, the screenshot is
		// skipped with a warning.
		if (!screenshotDir.exists() && !screenshotDir.mkdir()) {
			Log.w(LOG_TAG, "Could not create directory for screenshots");
			return;
		}

		/* Get screenshot */
		screenshotPng = new File(screenshotDir, Long.toString(System.currentTimeMillis()) + ".png");

		outputStream = null;

		try {
			outputStream = new FileOutputStream(screenshotPng);

			// If no frame is available the file is still created, left empty, and passed to the
			// scanner.
			screenshot = getScreenshot();
			if (screenshot != null) {
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				screenshot.recycle();
			}

			/* Allow screenshot to be indexed */
			if (mediaScanner == null)
				mediaScanner = new MediaScanner(this);
			// Registers the new PNG with the media scanner so gallery apps can find it; I/O errors
			// are ignored, and the stream is closed in finally.
			mediaScanner.scanFile(screenshotPng.getAbsolutePath(), IMAGE_MIME_TYPE);
		} catch (IOException e) {
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
			}
		}
	}

	private void saveState(String fileName)
	{
		BufferedOutputStream outputStream = null;
		Bitmap screenshot;

		try {
			// A PNG thumbnail is written next to the state file as fileName + ".png"; any failure
			// there is ignored and the state itself is still saved.
			outputStream = new BufferedOutputStream(new FileOutputStream(fileName + ".png"));

			screenshot = getScreenshot();
			if (screenshot != null) {
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				screenshot.recycle();
			}

		} catch (Exception e) {
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch(Exception e) {
			}
		}

		emulator.saveState(fileName);
	}

	private void loadState(String fileName)
	{
		File saveState = new File(fileName);

		// A missing state file is skipped without any message.
		if (saveState.exists())
			emulator.loadState(fileName);
	}
	
	private void ejectCD(String fileName)
	{
		File cdImage = new File(fileName);

		// A missing image is skipped, so the current disc stays in place.
		if (cdImage.exists())
			emulator.ejectCD(fileName);
	}

	private Bitmap getScreenshot()
	{
		return (emulatorViewRun != null) ? emulatorViewRun.getScreenshot() : null;
	}

	private String getQuickSlotFileName()
	{
		// The quick slot is slot 0 of the current game's state files, shared by quick save and
		// quick load.
		return StateSlotsActivity.
			getSlotFileName(getIntent().getData().getPath(), 0);
	}

	private void quickSave()
	{
		saveState(getQuickSlotFileName());
	}

	private void quickLoad()
	{
		loadState(getQuickSlotFileName());
	}

	/* Get Video Surface */
	public EmulatorViewRun getViewRun() 
	{
		return emulatorViewRun;
	}

	/* Show and handle Crash to User */
	public void nativeCrashed()
	{
		/* Print a Java StackTrace */
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();

		/* Get ADB Log */
		String strLogCat = null;
		
		try {
			// Dumps the current logcat buffer with thread timestamps and attaches it to the crash
			// report; an empty string stands in if the read failed.
			Process proc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
			strLogCat = readAllOf(proc.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

		ErrorReporter.getInstance().putCustomData("JNI StackTrace", (strLogCat != null ? strLogCat : ""));
		// Passing null makes the reporter file a report whose only trace is the exception created
		// above.
		ErrorReporter.getInstance().handleException(null);
	}

	/**
	 * Save an entire InputStream as a String in memory.  Don't run this on the UI
	 * thread unless you really mean to.
	 * @param in InputStream to be read
	 * @return Stream contents
	 * @throws IOException
	 */
	static String readAllOf(final InputStream in) throws IOException
	{
		// Reads line by line until end of stream, appending "\n" after each line, so line endings
		// are normalized and non-empty output always ends with a newline.
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 8096);
		StringBuilder entireFile = new StringBuilder();
		String line;

		while ((line = r.readLine()) != null) {
			entireFile.append(line).append("\n");
		}

		return entireFile.toString();
	}
	
	/**
	 * Get the version of the currently running application
	 * @return application version string
	 */
	static String getVersion(final Context context)
	{
		String versionStr;

		/* Get Version Name */
		try {
			// Any failure, not only a missing package, falls back to the localized unknown-version
			// text.
			versionStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionStr = context.getString(R.string.unknown_version);
		}

		return versionStr;
	}
	
	/**
	 * Try to send an email to the author; if no mail client handles it,
	 * fall back to a chooser.
	 * @param isCrash is this an automated crash report?
	 * @param body optional crash/uncaught exception stack trace, if available
	 * @return true, if we possibly sent an email
	 */
	static boolean tryEmailAuthor(final Context context, final boolean isCrash, final String body)
	{
		final String mailTo = context.getString(R.string.author_email);
		final Intent mailer = new Intent(Intent.ACTION_SEND);
		String modVer = "";

		/* Check if we're running mod for subject */
		try {
			// Reads the system property through getprop; an error or empty output is recorded as
			// "original".
			Process proc = Runtime.getRuntime().exec(
					new String[]{"getprop", "ro.modversion"});

			modVer = EmulatorActivity.readAllOf(proc.getInputStream()).trim();
		} catch (Exception e) {
		}

		if (modVer.length() == 0)
			modVer = "original";

		mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo, ""});
		// The subject template is filled in order with app version, device model, mod version and
		// build fingerprint.
		mailer.putExtra(Intent.EXTRA_SUBJECT, MessageFormat.format(
			context.getString(R.string.crash_subject),
			getVersion(context), Build.MODEL,
			modVer, Build.FINGERPRINT));
		mailer.setType("message/rfc822");
		mailer.putExtra(Intent.EXTRA_TEXT, ((body != null) ? body : ""));

		try {
			// Returns true only when a mail handler starts directly. The chooser fallback returns
			// false even when it opens, and any error there is shown as a toast.
			context.startActivity(mailer);
			return true;
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(Intent.createChooser(mailer, null));
			} catch (Exception e2) {
				e2.printStackTrace();
				Toast.makeText(context, e2.toString(), Toast.LENGTH_LONG).show();
			}
		}

		return false;
	}
}

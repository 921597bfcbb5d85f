package com.melvetra.psx4droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;

/**
 * The settings screen. Each setting is stored under its full name, whose first letter tells its
 * type: B true/false, S a choice, J a number from a list, K an Android key code, L a file path.
 */
public class EmulatorSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/* The console pad's buttons as key state bits, in the order of gameKeysPref */
	public static final int[] gameKeys = {1, 16, 4, 64, 2, 8, 32, 128, 256, 512, 1024, 2048, 4096, 8192};

	public static final String[] gameKeysPref = {"KgamepadUp", "KgamepadDown", "KgamepadLeft",
			"KgamepadRight", "KgamepadCross", "KgamepadCircle", "KgamepadSquare", "KgamepadTriangle",
			"KgamepadL1", "KgamepadR1", "KgamepadL2", "KgamepadR2", "KgamepadSelect", "KgamepadStart"};

	private static EmulatorActivity emulatorActivity;

	/* Keeps the running game, which applies each change, and stores the defaults it has not got yet */
	public static void SetSettingsActivity(EmulatorActivity activity)
	{
		emulatorActivity = activity;
		PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
	}

	/**
	 * Reads a stored setting: its name without the type letter, its value as text, the type letter,
	 * the full name and the index. All five are null when the setting is not stored.
	 */
	public static String[] ReadSetting(String name, int index, Context context)
	{
		Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(name);

		if (value == null)
			return new String[5];

		return new String[]{name.substring(1), value.toString(), name.substring(0, 1), name, Integer.toString(index)};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		PreferenceGroup gamepad = (PreferenceGroup)findPreference("gamepad");
		for (String key : gameKeysPref) {
			EditTextPreference pref = new EditTextPreference(this);
			pref.setKey(key);
			pref.setTitle(key.substring("Kgamepad".length()));
			pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			gamepad.addPreference(pref);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (emulatorActivity != null)
			emulatorActivity.preferenceChanged(key);
	}
}

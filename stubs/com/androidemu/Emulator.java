/*
 * Stand-in for the native emulator core, which can't be had here. It emulates nothing: it keeps the
 * game it was given and logs each call the app makes under the tag "core".
 */
package com.androidemu;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Emulator
{
	private static Emulator instance;

	private String romPath;
	private int keyStates;

	static void log(String message)
	{
		Log.i("core", message);
	}

	public static Emulator createInstance(Context context, String dataDir)
	{
		if (instance == null)
			instance = new Emulator();
		log("createInstance " + dataDir);
		return instance;
	}

	public static void destroyInstance()
	{
		log("destroyInstance");
		instance = null;
	}

	/* Called by the surface when it starts running the loaded game */
	static void startGame()
	{
		if (instance != null && instance.romPath != null)
			log("running " + instance.romPath);
	}

	public boolean loadBIOS(String path)
	{
		boolean res = new File(path).canRead();
		log("loadBIOS " + path + " " + res);
		return res;
	}

	public boolean loadROM(String path)
	{
		boolean res = new File(path).canRead();
		if (res)
			romPath = path;
		log("loadROM " + path + " " + res);
		return res;
	}

	public boolean isROMLoaded()
	{
		return romPath != null;
	}

	public void unloadROM()
	{
		log("unloadROM " + romPath);
		romPath = null;
	}

	public void saveState(String path)
	{
		try {
			Files.write(new File(path).toPath(), (romPath + "\n" + keyStates + "\n").getBytes(StandardCharsets.UTF_8));
			log("saveState " + path);
		} catch (IOException e) {
			log("saveState " + path + " failed: " + e);
		}
	}

	public void loadState(String path)
	{
		try {
			String[] state = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split("\n");
			keyStates = Integer.parseInt(state[1]);
			log("loadState " + path + " game " + state[0] + " keys " + keyStates);
		} catch (IOException | RuntimeException e) {
			log("loadState " + path + " failed: " + e);
		}
	}

	public void ejectCD(String path)
	{
		romPath = path;
		log("ejectCD " + path);
	}

	public void setOption(String name, String value)
	{
		log("setOption " + name + "=" + value);
	}

	public void setKeyStates(int states)
	{
		keyStates = states;
		log("setKeyStates " + states);
	}

	public void processTrackball(int xKey, int xSteps, int yKey, int ySteps)
	{
		log("processTrackball " + xKey + " " + xSteps + " " + yKey + " " + ySteps);
	}

	public void pause()
	{
		log("pause");
	}

	public void resume()
	{
		log("resume");
	}
}

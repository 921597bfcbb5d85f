/*
 * Checks that the user's settings reach the core, both when they are changed while a game runs and
 * when they were stored before the game opens. The first test changes settings through the running
 * game. The second writes the shared preferences directly and only then opens the game. The
 * expected strings use the formats that the Emulator and EmuMedia stubs log.
 */
package com.melvetra.psx4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.melvetra.psx4droid.input.VirtualKeypad;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public PlayGame game = new PlayGame();

	@Test
	public void changeOnTheScreenReachesTheRunningGame() throws IOException
	{
		// The stub Emulator.loadROM only needs the file to be readable, so an empty temp file
		// works as a game.
		game.open(folder.newFile("game.bin").getPath());
		game.step("set BsoundEnabled false");
		game.step("set BenableVKeypad true");

		assertTrue(game.told("setOption soundEnabled=false"));
		ViewGroup video = (ViewGroup)game.activity.getViewRun().getParent();
		// The keypad counts as shown only if it is the last child of the surface's parent, so it
		// is drawn above the game surface.
		assertTrue(video.getChildAt(video.getChildCount() - 1) instanceof VirtualKeypad);
	}

	@Test
	public void storedSettingsApplyAtStart() throws IOException
	{
		// commit() writes the values at once, so they are stored before game.open reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SscaleMode", "stretch").putBoolean("BsoundEnabled", false).putString("KgamepadCross", "62").commit();
		game.open(folder.newFile("game.bin").getPath());

		assertTrue(game.told("setScaleMode 1"));
		assertTrue(game.told("setOption soundEnabled=false"));
		// 62 is KeyEvent.KEYCODE_SPACE, so after the stored cross-button mapping, SPACE must
		// produce a key state.
		game.step("key SPACE");
		assertTrue(game.told("setKeyStates 2"));
		game.step("down BUTTON_B");
		assertEquals("setKeyStates 8", game.lastTold());
	}
}

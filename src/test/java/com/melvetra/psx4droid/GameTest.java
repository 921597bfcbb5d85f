package com.melvetra.psx4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public PlayGame game = new PlayGame();

	private String disc(String name) throws IOException
	{
		return folder.newFile(name).getPath();
	}

	private void assertClosedWith(int message)
	{
		assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void viewIntentStartsTheGame() throws IOException
	{
		String path = disc("Game.BIN");
		game.open(path);

		assertTrue(game.told("loadROM " + path + " true"));
		assertTrue(game.told("running " + path));
		assertTrue((shadowOf(game.service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertFalse(game.activity.isFinishing());
	}

	@Test
	public void badStartsCloseTheGame() throws IOException
	{
		game.open(disc("notes.txt"));
		assertClosedWith(R.string.rom_not_supported);

		game.open(folder.getRoot() + "/missing.iso");
		assertClosedWith(R.string.load_rom_failed);

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("LbiosFile", folder.getRoot() + "/missing.bios").commit();
		game.open(disc("game.iso"));
		assertClosedWith(R.string.load_bios_failed);
		assertNull(game.service);

		assertTrue(Robolectric.buildActivity(EmulatorActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get().isFinishing());
	}

	@Test
	public void saveAndQuitWritesTheQuickSlot() throws IOException
	{
		String path = disc("game.bin");
		game.open(path);
		game.step("key BACK");
		game.step("choose 1");

		assertTrue(new File(StateSlotsActivity.getSlotFileName(path, 0)).exists());
		assertTrue(game.activity.isFinishing());
		assertTrue(game.told("unloadROM " + path));
		assertNull(game.service);
	}

	@Test
	public void anotherGameReplacesTheRunningOneOnYes() throws IOException
	{
		game.open(disc("first.bin"));
		String second = disc("second.iso");
		String third = disc("third.img");

		game.step("open " + second);
		game.step("choose yes");
		game.step("open " + third);
		game.step("choose no");

		assertTrue(game.told("loadROM " + second + " true"));
		assertFalse(game.told("loadROM " + third + " true"));
		assertEquals(second, game.activity.getIntent().getData().getPath());
	}

	@Test
	public void pauseAndResumeClearHeldKeys() throws IOException
	{
		game.open(disc("game.bin"));
		game.step("down DPAD_UP");
		game.step("pause");
		assertEquals("pause", game.lastTold());
		game.step("resume");

		assertTrue(game.told("setKeyStates 1"));
		assertEquals("resume", game.lastTold());
		game.step("down BUTTON_A");
		assertEquals("setKeyStates 2", game.lastTold());
	}
}

/*
 * Tests save slots, quick save and load keys, disc swapping, screenshots and fast-forward, each on
 * a game opened by the @Before method. The stub Emulator.saveState writes the game path and key
 * states to the slot file, and loadState logs them back. A load check can therefore confirm both
 * which file and which game were restored.
 */
package com.melvetra.psx4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class StateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public PlayGame game = new PlayGame();

	private String path;

	@Before
	public void open() throws IOException
	{
		// The path is kept so the tests can derive slot file names from it with
		// StateSlotsActivity.getSlotFileName.
		path = folder.newFile("game.bin").getPath();
		game.open(path);
	}

	@Test
	public void savedSlotLoadsAndEmptySlotCannotBePicked()
	{
		String slot = StateSlotsActivity.getSlotFileName(path, 3);
		game.step("menu save_state");
		game.step("pick 3");
		assertTrue(new File(slot).exists());
		assertTrue(new File(slot + ".png").exists());

		game.step("menu load_state");
		// Slot 4 was never saved, so picking it must leave the picker open.
		game.step("pick 4");
		assertNotNull(game.picker);
		game.step("pick 3");
		// The part after "game" and "keys" was read back from the slot file, so it shows the game
		// path and key state 0 that were saved.
		assertTrue(game.told("loadState " + slot + " game " + path + " keys 0"));
	}

	@Test
	public void quickSaveThenQuickLoadByKeys()
	{
		String slot = StateSlotsActivity.getSlotFileName(path, 0);
		game.step("key L");
		// The stub logs a line starting this way even when the file is missing, so a false result
		// means L did not try to load before any quick save existed.
		assertFalse(game.told("loadState " + slot));
		game.step("key S");
		game.step("key L");
		// Only the prefix is compared, because the rest of the line holds the values read back
		// from the file.
		assertTrue(game.lastTold().startsWith("loadState " + slot));
	}

	@Test
	public void discSwappedThroughTheChooser() throws IOException
	{
		File disc = new File(Environment.getExternalStorageDirectory(), "Disc2.ISO");
		disc.createNewFile();
		game.step("menu ejectcd");
		assertEquals("Disc2.ISO", game.picker.getListAdapter().getItem(1));
		game.step("pick 1");
		// The stub ejectCD logs the chosen path and also makes it the current game path.
		assertTrue(game.told("ejectCD " + disc.getPath()));
	}

	@Test
	public void screenshotIsWrittenAndScanned()
	{
		game.step("key P");
		// The Robolectric shadow records the paths given to the media scanner, and the screenshot
		// is expected to be the first of them.
		String shot = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		// delete() returns true only for a file that exists, so this also proves the screenshot
		// was written, and it removes the file afterwards.
		assertTrue(shot.startsWith("/sdcard/screenshot/") && new File(shot).delete());
	}

	@Test
	public void fastForwardTogglesTheGameSpeed()
	{
		game.step("set SfastForwardSpeed 3x");
		game.step("key F");
		// The stored "3x" setting has to arrive as the number 3.0.
		assertEquals("setOption gameSpeed=3.0", game.lastTold());
		game.step("key F");
		// A second press of F must restore normal speed, so the key toggles rather than only
		// setting the speed.
		assertEquals("setOption gameSpeed=1.0", game.lastTold());
	}
}

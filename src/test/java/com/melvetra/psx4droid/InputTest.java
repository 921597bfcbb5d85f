package com.melvetra.psx4droid;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public PlayGame game = new PlayGame();

	@Before
	public void open() throws IOException
	{
		game.open(folder.newFile("game.bin").getPath());
	}

	@Test
	public void mappedKeysReachTheCoreAndOppositesCancel()
	{
		game.step("down DPAD_LEFT");
		assertEquals("setKeyStates 4", game.lastTold());
		game.step("down DPAD_RIGHT");
		assertEquals("setKeyStates 0", game.lastTold());
		game.step("up DPAD_LEFT");
		assertEquals("setKeyStates 64", game.lastTold());
		game.step("up DPAD_RIGHT");
		assertEquals("setKeyStates 0", game.lastTold());
	}

	@Test
	@Config(qualifiers = "land")
	public void flipReversesDirectionsInLandscape()
	{
		game.step("set BflipScreen true");
		game.step("down DPAD_UP");
		assertEquals("setKeyStates 16", game.lastTold());
	}

	@Test
	public void onScreenPadButtonsHoldWhileTouched()
	{
		game.step("set BenableVKeypad true");
		int width = game.activity.getViewRun().getWidth();
		int height = game.activity.getViewRun().getHeight();
		int unit = Math.min(width, height) / 8;

		game.step("touch " + unit + " " + (height - 2 * unit));
		assertEquals("setKeyStates 4", game.lastTold());
		game.step("release " + unit + " " + (height - 2 * unit));
		assertEquals("setKeyStates 0", game.lastTold());
		game.step("touch " + (width - 2 * unit) + " " + (height - unit));
		assertEquals("setKeyStates 2", game.lastTold());
	}

	@Test
	public void tiltPastTheThresholdHoldsDirections()
	{
		game.step("set BenableSensor true");
		game.step("tilt 2 0");
		game.step("tilt 5 -5");
		assertEquals("setKeyStates 5", game.lastTold());
		game.step("tilt 0 0");
		assertEquals("setKeyStates 0", game.lastTold());
	}

	@Test
	public void trackballRollReachesTheCore()
	{
		game.step("set BenableTrackball true");
		game.step("roll -0.3 0.5");
		assertEquals("processTrackball 4 6 16 10", game.lastTold());
	}
}

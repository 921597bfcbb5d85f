/*
 * Stand-in for the native core's video settings, which can't be had here: it logs each mode it is
 * given under the core's tag.
 */
package com.androidemu;

public class EmuMedia
{
	public static void setScaleMode(int mode)
	{
		Emulator.log("setScaleMode " + mode);
	}

	public static void setFilterMode(int mode)
	{
		Emulator.log("setFilterMode " + mode);
	}
}

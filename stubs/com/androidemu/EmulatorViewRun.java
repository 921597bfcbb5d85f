/*
 * Stand-in for the surface that the native core renders on, which can't be had here. It shows
 * nothing: start() runs the loaded game, a screenshot is a blank frame, and trackball events
 * go to the listener.
 */
package com.androidemu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class EmulatorViewRun extends SurfaceView
{
	public interface OnTrackballListener
	{
		boolean onTrackball(MotionEvent event);
	}

	private OnTrackballListener onTrackballListener;

	public EmulatorViewRun(Context context)
	{
		super(context);
	}

	public void start()
	{
		Emulator.log("start surface");
		Emulator.startGame();
	}

	public Bitmap getScreenshot()
	{
		return Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
	}

	public void setOnTrackballListener(OnTrackballListener listener)
	{
		onTrackballListener = listener;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return (onTrackballListener != null && onTrackballListener.onTrackball(event)) || super.onTrackballEvent(event);
	}
}

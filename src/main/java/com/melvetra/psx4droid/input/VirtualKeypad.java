package com.melvetra.psx4droid.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.melvetra.psx4droid.EmulatorSettings;

/* The on-screen pad, drawn over the video; the video surface passes its touches to onTouch */
public class VirtualKeypad extends View
{
	/* Button words and centres in the order of EmulatorSettings.gameKeys, in units of an eighth of
	 * the surface's shorter side: x from the left edge, or from the right where negative; y from the
	 * bottom edge. */
	private static final String[] NAMES = {"Up", "Down", "Left", "Right", "Cross", "Circle", "Square",
			"Triangle", "L1", "R1", "L2", "R2", "Select", "Start"};
	private static final int[][] PLACES = {{2, 3}, {2, 1}, {1, 2}, {3, 2}, {-2, 1}, {-1, 2}, {-3, 2},
			{-2, 3}, {1, 5}, {-1, 5}, {3, 5}, {-3, 5}, {1, 7}, {-1, 7}};

	private static Activity settingsActivity;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF[] buttons;
	private int width;
	private int height;
	private View view;
	private GameKeyListener listener;
	private int keyStates;

	public static void SetSettingsActivity(Activity activity)
	{
		settingsActivity = activity;
	}

	public VirtualKeypad(Context context)
	{
		super(context);
	}

	public void init(View view, GameKeyListener listener)
	{
		this.view = view;
		this.listener = listener;
	}

	public void resize(int width, int height)
	{
		float unit = Math.min(width, height) / 8f;

		this.width = width;
		this.height = height;
		buttons = new RectF[PLACES.length];
		for (int i = 0; i < PLACES.length; i++) {
			float x = (PLACES[i][0] < 0 ? width : 0) + PLACES[i][0] * unit;
			float y = height - PLACES[i][1] * unit;
			buttons[i] = new RectF(x - unit * 0.45f, y - unit * 0.45f, x + unit * 0.45f, y + unit * 0.45f);
		}
		paint.setTextSize(unit / 5);
		paint.setTextAlign(Paint.Align.CENTER);
		view.invalidate();
	}

	public void destroy()
	{
		buttons = null;
		reset();
		view.invalidate();
	}

	public void reset()
	{
		keyStates = 0;
	}

	public int getKeyStates()
	{
		return keyStates;
	}

	public boolean onTouch(MotionEvent event, boolean flip)
	{
		if (buttons == null)
			return false;

		int action = event.getActionMasked();
		int states = 0;

		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			for (int p = 0; p < event.getPointerCount(); p++) {
				if (action == MotionEvent.ACTION_POINTER_UP && p == event.getActionIndex())
					continue;

				float x = flip ? width - event.getX(p) : event.getX(p);
				float y = flip ? height - event.getY(p) : event.getY(p);
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i].contains(x, y))
						states |= EmulatorSettings.gameKeys[i];
				}
			}
		}

		if (states != keyStates) {
			keyStates = states;
			view.invalidate();
			listener.onGameKeyChanged();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (buttons == null)
			return;

		for (int i = 0; i < buttons.length; i++) {
			paint.setColor((keyStates & EmulatorSettings.gameKeys[i]) != 0 ? 0xE0E05030 : i < 4 ? 0x90305090 : 0x90307040);
			canvas.drawRect(buttons[i], paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawText(NAMES[i], buttons[i].centerX(), buttons[i].centerY() + paint.getTextSize() / 3, paint);
		}
	}
}

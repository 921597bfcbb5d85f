package com.melvetra.psx4droid.input;

import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

/* Game keys held through mapped keys; keys not mapped are left to the activity */
public class Keyboard implements View.OnKeyListener
{
	private final SparseIntArray keyMap = new SparseIntArray();
	private final GameKeyListener listener;
	private int keyStates;

	public Keyboard(View view, GameKeyListener listener)
	{
		this.listener = listener;
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(this);
	}

	public void mapKey(int gameKey, int keyCode)
	{
		keyMap.put(keyCode, keyMap.get(keyCode) | gameKey);
	}

	public void clearKeyMap()
	{
		keyMap.clear();
	}

	public void reset()
	{
		keyStates = 0;
	}

	public int getKeyStates()
	{
		return keyStates;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		int gameKey = keyMap.get(keyCode);

		if (gameKey == 0)
			return false;

		if (event.getAction() == KeyEvent.ACTION_DOWN)
			keyStates |= gameKey;
		else if (event.getAction() == KeyEvent.ACTION_UP)
			keyStates &= ~gameKey;

		listener.onGameKeyChanged();
		return true;
	}
}

package com.melvetra.psx4droid.input;

/* Told by each input when its key states change */
public interface GameKeyListener
{
	void onGameKeyChanged();
}

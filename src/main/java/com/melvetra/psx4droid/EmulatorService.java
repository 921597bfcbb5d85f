package com.melvetra.psx4droid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/* Keeps the running game in the foreground, with an ongoing notification that brings it back */
public class EmulatorService extends Service
{
	private static final String ACTION_FOREGROUND = "com.androidemu.actions.FOREGROUND";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_FOREGROUND.equals(intent.getAction())) {
			Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getText(R.string.app_name))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, EmulatorActivity.class), 0))
				.build();
			startForeground(1, notification);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}

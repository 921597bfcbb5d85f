package com.melvetra.psx4droid.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/* Direction keys held by tilting the device */
public class SensorKeypad implements SensorEventListener
{
	/* Acceleration along an axis, in m/s^2, past which that way is held (about 17 degrees of tilt) */
	private static final float THRESHOLD = 3.0f;

	private final SensorManager sensorManager;
	private GameKeyListener listener;
	private int keyStates;

	public SensorKeypad(Context context)
	{
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setGameKeyListener(GameKeyListener listener)
	{
		if (this.listener != null)
			sensorManager.unregisterListener(this);

		this.listener = listener;
		keyStates = 0;

		if (listener != null)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
	}

	public int getKeyStates()
	{
		return keyStates;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		// Up 1, left 4, down 16, right 64, as in EmulatorActivity
		int states = (x > THRESHOLD ? 4 : x < -THRESHOLD ? 64 : 0) | (y < -THRESHOLD ? 1 : y > THRESHOLD ? 16 : 0);

		if (states != keyStates) {
			keyStates = states;
			if (listener != null)
				listener.onGameKeyChanged();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}

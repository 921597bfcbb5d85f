package com.melvetra.psx4droid;

import android.content.Context;
import android.media.MediaScannerConnection;

/* Hands new files to Android's media scanner so that galleries see them */
public class MediaScanner
{
	private final Context context;

	public MediaScanner(Context context)
	{
		this.context = context;
	}

	public void scanFile(String path, String mimeType)
	{
		MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, null);
	}
}

package com.melvetra.psx4droid;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/* Lists the game's state slots; the one picked is returned as a file: URI. Slot 0 is the quick slot. */
public class StateSlotsActivity extends ListActivity
{
	private static final int SLOTS = 10;

	private boolean saveMode;

	/* The state file of a slot, beside the game and named after it without its ending */
	public static String getSlotFileName(String gamePath, int slot)
	{
		return gamePath.replaceFirst("\\.[^./]*$", "") + ".ss" + slot;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		saveMode = getIntent().getBooleanExtra("saveMode", false);

		String[] slots = new String[SLOTS];
		for (int i = 0; i < SLOTS; i++) {
			File file = getSlotFile(i);
			slots[i] = i + ": " + (file.exists() ? DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))
					: getString(R.string.slot_empty));
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, slots));
	}

	private File getSlotFile(int slot)
	{
		return new File(getSlotFileName(getIntent().getData().getPath(), slot));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = getSlotFile(position);

		// An empty slot has nothing to load
		if (saveMode || file.exists()) {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}

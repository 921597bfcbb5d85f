package com.melvetra.psx4droid;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Picks a file whose name ends in one of the "filters" extra; the one picked is returned as a file: URI */
public class FileChooser extends ListActivity
{
	private String[] filters;
	private final List<File> files = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		filters = getIntent().getStringArrayExtra("filters");
		showFolder(Environment.getExternalStorageDirectory());
	}

	private void showFolder(File folder)
	{
		List<String> names = new ArrayList<>();

		files.clear();
		if (folder.getParentFile() != null) {
			files.add(folder.getParentFile());
			names.add("..");
		}

		File[] list = folder.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File file : list) {
				if (file.isDirectory() || isAccepted(file.getName())) {
					files.add(file);
					names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean isAccepted(String name)
	{
		name = name.toLowerCase();
		for (String filter : filters) {
			if (name.endsWith(filter))
				return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = files.get(position);

		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}

package com.ftdi.j2xx.hyperterm;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file chooser: lists a folder, starting at external storage, goes into folders and up. A
 * picked file, or in directory mode the current folder ("Select Directory"), goes to the callback
 * and the result message to the handler; a file picked in directory mode sends message 7. It does
 * not dismiss itself.
 */
class FileDialog {
	final Dialog dialog;
	final Handler handler;
	final FileSelectCallback callback;
	final ArrayAdapter<String> adapter;
	final Button selectButton;
	final ListView list;
	File currentDir = Environment.getExternalStorageDirectory();
	List<File> entries = new ArrayList<File>();
	boolean selectDirectory;
	int resultMessage;

	FileDialog(Context context, Handler handler, FileSelectCallback callback) {
		this.handler = handler;
		this.callback = callback;
		dialog = new Dialog(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(entries.get(position));
			}
		});
		selectButton = new Button(context);
		selectButton.setText("Select Directory");
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(currentDir);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(selectButton);
		layout.addView(list);
		dialog.setContentView(layout);
	}

	void setSelectDirectory(boolean selectDirectory) {
		this.selectDirectory = selectDirectory;
	}

	void setResultMessage(int resultMessage) {
		this.resultMessage = resultMessage;
	}

	void show() {
		selectButton.setVisibility(selectDirectory ? View.VISIBLE : View.GONE);
		list(currentDir);
		dialog.show();
	}

	void dismiss() {
		dialog.dismiss();
	}

	/** Lists dir: "../" first when it has a parent, then its folders and files by name. */
	void list(File dir) {
		currentDir = dir;
		entries.clear();
		adapter.clear();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("../");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				entries.add(f);
				adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		dialog.setTitle(dir.getPath());
	}

	void pick(File file) {
		if (file.isDirectory())
			list(file);
		else if (selectDirectory)
			handler.sendMessage(handler.obtainMessage(7));
		else
			report(file);
	}

	void report(File file) {
		callback.onFileSelected(file);
		handler.sendMessage(handler.obtainMessage(resultMessage));
	}
}

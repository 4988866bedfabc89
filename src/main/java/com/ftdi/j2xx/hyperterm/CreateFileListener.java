/*
 * Checks a file name typed into the create-file dialog. When the name passes, it is joined to the
 * chosen directory and the path is posted to the handler as code 5. TermMessageHandler turns that
 * path into the selected file and starts the save.
 */
package com.ftdi.j2xx.hyperterm;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import java.io.File;

class CreateFileListener implements View.OnClickListener
{
	final J2xxHyperTerm term;
	final Dialog dialog;
	Handler handler;
	String directory;
	EditText fileNameEdit;
	
	public CreateFileListener(
			J2xxHyperTerm term,
			Dialog dialog,
			final Handler handler,
		 String directory)
	{
		this.term = term;
		this.dialog = dialog;
		this.handler = handler;
		this.directory = directory;
	}

	@Override
	public void onClick(android.view.View v)
	{
		// The edit field is looked up again on each click, so it reads the dialog's current
		// contents.
		fileNameEdit = dialog.findViewById(R.id.createFileName);
		
		String fileName = fileNameEdit.getText().toString();
		
		if(fileName.length()==0) {
			term.showMessage("Please input file name.", 0);
		}
		else if ((fileName.matches(".*[:?\\s/\"<>|\\*]+.*")) || 
				 (fileName.contains("\\"))) {
			// Reached when the name contains whitespace or any of : ? / " < > | * or a backslash.
			// The dialog stays open so the user can retry.
			term.showMessage("A file name can't contain space or any of \nthe following characters: \\ / : * ? \" < > ", 0);
		}
		else {
			String filePath = directory + File.separator + fileName;
			// report the new file path to the handler
			Message msg = handler.obtainMessage(5, filePath);
			handler.sendMessage(msg);
			// Dismissing only on success keeps the dialog up after either error message.
			dialog.dismiss();
		}
	}
}

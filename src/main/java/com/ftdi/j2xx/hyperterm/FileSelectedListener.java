/*
 * File-dialog callback that logs the chosen file and stores it as the terminal's selectedFile.
 */
package com.ftdi.j2xx.hyperterm;

import android.util.Log;

import java.io.File;

class FileSelectedListener implements FileSelectCallback {
	final J2xxHyperTerm term;
	
	FileSelectedListener(J2xxHyperTerm term) { 
		this.term = term;
	}
	
	@Override
	public void onFileSelected(File file) {
		Log.d(getClass().getName(), "selected file " + file.toString());
		term.selectedFile = file;
	}

}

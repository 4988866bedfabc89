package com.ftdi.j2xx.hyperterm;

import java.io.File;

/**
 * Told of the file, or in directory mode the folder, that the file chooser picked.
 */
interface FileSelectCallback {
	void onFileSelected(File file);
}

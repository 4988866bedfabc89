/*
 * Handles the File Destination choice shown by LogProtocolListener. Item 0 opens the file dialog
 * in directory mode with result code 4, which asks for a new file name. Item 1 opens it in file
 * mode with code 3, which means a saved file was selected.
 */
package com.ftdi.j2xx.hyperterm;

import android.content.DialogInterface;

class LogDestinationListener implements DialogInterface.OnClickListener {
	final LogProtocolListener parent;

	LogDestinationListener(LogProtocolListener parent) { 
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0)
    	    	{
    	    	// Create New File
		    	parent.parent.term.fileDialog.setSelectDirectory(true);
		    	// The result code matches a case in TermMessageHandler. Other indexes open
		    	// nothing.
		    	parent.parent.term.fileDialog.setResultMessage(4);
    			parent.parent.term.fileDialog.show();
    	    	}
    	    	else if (1 == which)
    	    	{
    	    	// Select a file
    	    	parent.parent.term.fileDialog.setSelectDirectory(false);
    	    	parent.parent.term.fileDialog.setResultMessage(3);
        			parent.parent.term.fileDialog.show();
    	    	}
	}
	
}

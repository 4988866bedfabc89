/*
 * Maps the chosen send protocol index to tempTransferMode and uartMode. It then opens the file
 * dialog in file mode with result code 6, which makes TermMessageHandler dismiss the dialog and
 * call startSendFile. Indexes above 5 return before any dialog is shown.
 */
package com.ftdi.j2xx.hyperterm;

import android.content.DialogInterface;

class SendProtocolListener implements DialogInterface.OnClickListener {
	final SendButtonListener parent;
	
	SendProtocolListener(SendButtonListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument contains the index position of the selected item
            
    	    	if (which == 0)
    	    	{
    	    		// UART
    	    		parent.term.uartMode = true;
    	    		parent.term.tempTransferMode = 0;
    	    	}
    	    	else if (1 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		// Send modes are the even values 2 to 10, while LogProtocolListener uses odd
    	    		// values for the same positions. Unlike the log path, no receive state is
    	    		// reset here.
    	    		parent.term.tempTransferMode = 2;
    	    	}
    	    	else if (2 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 4;
    	    	}
    	    	else if (3 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 6;
    	    	}
    	    	else if (4 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 8;
    	    	}
    	    	else if (5 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 10;
    	    	}
    	    	else
    	    		return;
    	    
    	    TraceLog.log("Trace", "sendbutton w1 tempTransferMode:"+parent.term.tempTransferMode+" UART:" + (parent.term.uartMode==true ? "True":"False"));
    	    
    	    // Every accepted choice, UART included, picks an existing file rather than a
    	    // directory.
    	    parent.term.fileDialog.setSelectDirectory(false);
	    	parent.term.fileDialog.setResultMessage(6);
	    	parent.term.fileDialog.show();
    }
}

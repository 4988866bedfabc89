/*
 * Second step of starting a log: it maps the chosen protocol index to a receive mode in
 * tempTransferMode, sets uartMode, then picks the next dialog. Items 1 to 5 also clear the shared
 * receive state through resetTransferState. Any index above 5 returns with nothing changed. Modes
 * 7 and 9 go straight to a directory picker reporting code 13. The rest ask whether to create a
 * new file or use an existing one, via LogDestinationListener.
 */
package com.ftdi.j2xx.hyperterm;

import android.app.AlertDialog;
import android.content.DialogInterface;

class LogProtocolListener implements DialogInterface.OnClickListener {
	final LogButtonListener parent;
	
	LogProtocolListener(LogButtonListener parent) {
		this.parent = parent;
	}
           
	/**
	 * Puts the shared receive state back to its start values: packet numbering at 1, the header's
	 * first byte and the byte count zeroed, both receive flags cleared, and no target file.
	 */
	void resetTransferState()
	{
		parent.term.packetNumber = 1;
			parent.term.packetHeader[0] = 0;
			parent.term.receivedBytes = 0;
			parent.term.receiveStarted = false;
			parent.term.receiveEnded = false;
			parent.term.receiveFile = null;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument contains the index position of the selected item
            
    	    	if (which == 0)
    	    	{
    	    		// UART
    	    		parent.term.uartMode = true;
    	    		// Item 0 is plain UART logging, so no transfer state is reset.
    	    		parent.term.tempTransferMode = 0;
    	    	}
    	    	else if (1 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		// The receive modes chosen here are the odd values 1, 3, 5, 7 and 9.
    	    		// SendProtocolListener uses the even values for the same menu positions.
    	    		parent.term.tempTransferMode = 1;
    	    		
    	    		// reset global vars for dialog
    	    		resetTransferState();
    	    	}
    	    	else if (2 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 3;
    	    		
    	    		// reset global vars for dialog
    	    		resetTransferState();
    	    	}
    	    	else if (3 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 5;
    	    		
    	    		// reset global vars for dialog
    	    		resetTransferState();
    	    	} 
    	    	else if (4 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 7;
    	    		
    	    		// reset global vars for dialog
    	    		resetTransferState();
    	    	} 
    	    	else if (5 == which)
    	    	{
    	    		parent.term.uartMode = false;
    	    		parent.term.tempTransferMode = 9;
    	    		
    	    		// reset global vars for dialog
    	    		resetTransferState();
    	    	}
    	    	else
    	    		return;
    	    
    	    // This traces transferMode, not tempTransferMode, so it shows the mode in effect
    	    // before this choice.
    	    TraceLog.log("Trace", "logbutton w1 transferMode:"+parent.term.transferMode+" UART:" + (parent.term.uartMode==true ? "True":"False"));
    	    
    	    // Modes 7 and 9 pick only a directory. Code 13 then dismisses the dialog and calls
    	    // startProtocolReceive.
    	    if ((7 == parent.term.tempTransferMode) || (9 == parent.term.tempTransferMode))
    	    {
	    		parent.term.fileDialog.setSelectDirectory(true);
	    		parent.term.fileDialog.setResultMessage(13);
	    		parent.term.fileDialog.show();
    	    }
    	    else
    	    {
    	    	// Ask for create new file or not
    	    	String[] logFileOption = new String[]{
            			"Create New File",
            			"Save to File"  
            		};
        	    
        	    // LogDestinationListener gets this listener as its parent and reaches the terminal
        	    // through parent.parent.term.
        	    new AlertDialog.Builder(parent.term.context)
        	     .setTitle("File Destination")
        	     .setItems(logFileOption, new LogDestinationListener(this))
        	     .show();
    	    }
    }
    
}

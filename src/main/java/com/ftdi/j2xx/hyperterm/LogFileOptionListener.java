package com.ftdi.j2xx.hyperterm;

import android.content.DialogInterface;

class LogFileOptionListener implements DialogInterface.OnClickListener {
	final J2xxHyperTerm term;
	
	LogFileOptionListener(J2xxHyperTerm term) { 
		this.term = term;
	}
	
	/**
	 * Same two choices as LogDestinationListener: 0 picks a directory for a new file (result 4), 1
	 * picks an existing file (result 3).
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument contains the index position of the selected item
            
    	    	if (which == 0)
    	    	{
    	    	// Create New File
    	    	term.fileDialog.setSelectDirectory(true);
    	    	term.fileDialog.setResultMessage(4);
    			term.fileDialog.show();
    	    	}
    	    	else if (1 == which)
    	    	{
    	    	// Select a file
    	    	term.fileDialog.setSelectDirectory(false);
    	    	term.fileDialog.setResultMessage(3);
        			term.fileDialog.show();
    	    	}
    }
    
}

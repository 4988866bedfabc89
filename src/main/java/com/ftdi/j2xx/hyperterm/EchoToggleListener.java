/*
 * Dialog choice handler: item 0 turns local echo on, item 1 turns it off, and either renames menu
 * item id 5 to match. Any other index changes nothing.
 */
package com.ftdi.j2xx.hyperterm;

import android.content.DialogInterface;
import android.view.MenuItem;

class EchoToggleListener implements DialogInterface.OnClickListener {
	final J2xxHyperTerm term;

	EchoToggleListener(J2xxHyperTerm term) { 
		this.term = term;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
    	MenuItem echoItem = term.optionsMenu.findItem(5);
        	
    	if (which == 0)
    	{
        	term.echoEnabled = true;
        	echoItem.setTitle("Echo - On");
        		
    	}
    	else if (1 == which)
    	{
        	term.echoEnabled = false;
        	echoItem.setTitle("Echo - Off");
    	}
    	
	}
}

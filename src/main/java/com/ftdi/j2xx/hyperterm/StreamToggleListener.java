/*
 * Applies the display choice: item 0 resumes the display and item 1 pauses it. setDisplayPaused is
 * called only when the state would change, so repeating the current choice does nothing.
 */
package com.ftdi.j2xx.hyperterm;

import android.content.DialogInterface;

class StreamToggleListener implements DialogInterface.OnClickListener {
	final J2xxHyperTerm term;

	StreamToggleListener(J2xxHyperTerm term) { 
		this.term = term; 
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    	if (which == 0)
	    	{
	        	if (term.displayPaused==true)
	        		term.setDisplayPaused(false);
	        		
    	    	}
	    	else if (1 == which)
	    	{
	        	if (term.displayPaused==false)
	        		term.setDisplayPaused(true);
	        		
    	    	}
	}
	
}

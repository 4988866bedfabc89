/*
 * Parses the chosen textSizeItems entry as an integer (for example "14" gives 14), stores it in
 * textSize and applies it to the output view.
 */
package com.ftdi.j2xx.hyperterm;

import android.content.DialogInterface;

class TextSizeListener implements DialogInterface.OnClickListener {
	final J2xxHyperTerm term;

	TextSizeListener(J2xxHyperTerm term) {
		this.term = term;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		term.textSize = Integer.parseInt(term.textSizeItems[which]);
		term.outputText.setTextSize(term.textSize);
        
	}
	
}

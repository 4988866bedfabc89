/*
 * Flips between hex and character input. The format button shows the mode now in effect, and
 * hexMode decides how SendTextListener reads the input field.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class HexModeToggleListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	HexModeToggleListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		if (!term.hexMode)
		{
			term.formatButton.setText("HEX");
			term.hexMode = true;
		}
		else
		{
			term.formatButton.setText("CHAR");
			term.hexMode = false;
		}
	}

}

/*
 * Turns the picked flow-control label into a numeric code in the terminal's flowControl field, and
 * warns the user when None is chosen.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class FlowControlSelectListener implements AdapterView.OnItemSelectedListener {
	final J2xxHyperTerm term;

	FlowControlSelectListener(J2xxHyperTerm hyperTerm) {
		super();
		this.term = hyperTerm;
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int pos, long id) {
		// Codes come from the item's text rather than its position, so reordering the spinner
		// doesn't change them.
		String label = parent.getItemAtPosition(pos).toString();
		
		// 0 = none, 1 = CTS/RTS, 2 = DTR/DSR, 3 = XOFF/XON
		if( label.compareTo("None") == 0 ) {
			term.flowControl = 0;
			term.showMessage("When using None Flow control option, please consider you know how data flow between the receiver and the transmitter.",1);
		}
		else if( label.compareTo("CTS/RTS") == 0 ) {
			term.flowControl = 1;
		}
		else if( label.compareTo("DTR/DSR") == 0 ) {
			term.flowControl = 2;
		}
		else if( label.compareTo("XOFF/XON") == 0 ) {
			term.flowControl = 3;
		}
	}
	@Override
	public void onNothingSelected(AdapterView parent) {
		// Do nothing.
	}
}

/*
 * Sets the terminal's stopBits field, as a byte, from the number shown by whichever spinner item
 * is picked.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class ByteValueSelectListener implements AdapterView.OnItemSelectedListener {
	final J2xxHyperTerm term;

	ByteValueSelectListener(J2xxHyperTerm hyperTerm) {
		super();
		this.term = hyperTerm;
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int pos, long id) {
		// Labels must be decimal integers or parseInt throws; the byte cast keeps only the low
		// eight bits.
		term.stopBits = (byte) Integer.parseInt(parent.getItemAtPosition(pos).toString());
	}
	@Override
	public void onNothingSelected(AdapterView parent) {
		// Do nothing.
	}
}

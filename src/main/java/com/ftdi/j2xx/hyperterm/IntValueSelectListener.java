/*
 * Stores the integer parsed from the picked spinner item in the terminal's selectedIntValue field.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;
import android.widget.AdapterView;

class IntValueSelectListener implements AdapterView.OnItemSelectedListener {
	final J2xxHyperTerm term;

	IntValueSelectListener(J2xxHyperTerm hyperTerm) {
		super();
		this.term = hyperTerm;
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int pos, long id) {
		
		// A non-numeric label makes parseInt throw NumberFormatException inside this callback.
		term.selectedIntValue = Integer.parseInt(parent.getItemAtPosition(pos).toString());
	}
	@Override
	public void onNothingSelected(AdapterView parent) {
		// Do nothing.
	}
}

/*
 * Opens the serial port only once the device is configured, hiding the soft keyboard first. Clicks
 * in any other state are ignored.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class OpenPortListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	OpenPortListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		
		// make sure the serial port is configured
		if (DeviceState.DEV_CONFIG == term.getDeviceState())
		{
			term.hideKeyboard();
			term.openPort();
		}
	}

}

/*
 * Sends the single byte 0x03 (ASCII Ctrl-C) through the shared write buffer, and only when the
 * device is configured.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class CtrlCListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	CtrlCListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		if (DeviceState.DEV_CONFIG == term.getDeviceState())
		{
			term.writeBuffer[0] = 0x03;
			term.sendData(1, term.writeBuffer);
		}
	}

}

/*
 * Sends the single byte 0x0D (ASCII carriage return), and only when the device is configured.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class EnterListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	EnterListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		if (DeviceState.DEV_CONFIG == term.getDeviceState())
		{
			term.writeBuffer[0] = 0x0D;
			term.sendData(1, term.writeBuffer);
		}
	}

}

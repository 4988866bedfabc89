/*
 * Sends the single byte 0x1B (ASCII escape), and only when the device is configured.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class EscListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	EscListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		if (DeviceState.DEV_CONFIG == term.getDeviceState())
		{
			term.writeBuffer[0] = 0x1B;
			term.sendData(1, term.writeBuffer);
		}
	}

}

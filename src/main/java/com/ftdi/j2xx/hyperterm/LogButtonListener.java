/*
 * Log button handler, active only with a configured device and usable storage. When not logging,
 * it opens the protocol chooser handled by LogProtocolListener. When logging, it clears the
 * receive counters and flags and calls stopReceive.
 */
package com.ftdi.j2xx.hyperterm;

import android.app.AlertDialog;
import android.view.View;

class LogButtonListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	LogButtonListener(J2xxHyperTerm term) {
		this.term = term;
	}
	
	@Override
	public void onClick(View v) {
		if (DeviceState.DEV_CONFIG == term.getDeviceState())
		{
			TraceLog.log("Trace", "log button clicked");
			if (term.checkStorage() != true)
			{
				return;
			}
		
			if (term.logging == false)
			{
				term.hideKeyboard();
				new AlertDialog.Builder(term.context)
		    	.setTitle("Protocol")
		    	.setItems(term.protocolItems, new LogProtocolListener(this) )
		    	.show();
			}
			else
			{
				term.logging = false;
				term.packetNumber = 1;
				term.packetHeader[0] = 0;
				term.receivedBytes = 0;
				term.receiveEnded = false;
				term.receiveStarted = false;
				// Clearing timerRunning also lets ProgressTimerThread leave its loop and post its
				// final messages.
				term.timerRunning = false;
				term.stopReceive();
			}
		}
	}
}

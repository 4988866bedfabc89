/*
 * Send button handler for a configured device with usable storage. When no file is being sent, it
 * hides the keyboard and offers the protocol list, handled by SendProtocolListener. While a send
 * runs, a click stops it through stopSendFile.
 */
package com.ftdi.j2xx.hyperterm;

import android.app.AlertDialog;
import android.view.View;

class SendButtonListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	SendButtonListener(J2xxHyperTerm term) { 
		this.term = term;
	}
	
	@Override
	public void onClick(View v) {
		if (DeviceState.DEV_CONFIG == term.getDeviceState())
		{
			TraceLog.log("Trace", "send button clicked");
    				    			
			if (term.checkStorage() != true)
			{
				return;
			}
			
			if (term.sendingFile == false)
			{
				term.hideKeyboard();
				
				new AlertDialog.Builder(term.context)
		    	.setTitle("Protocol")
		    	.setItems(term.protocolItems, new SendProtocolListener(this) )
		    	.show();
			}
			else
			{
				TraceLog.log("Trace", "Send button: manual stop sending file");
				term.stopSendFile();
			}
		}
	}
}

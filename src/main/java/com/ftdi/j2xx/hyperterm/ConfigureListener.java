/*
 * Click handler that lists attached devices and connects when at least one is found. If the device
 * is then in any state other than not connected, it applies the terminal's stored serial settings,
 * marks it configured and notifies the terminal.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class ConfigureListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	ConfigureListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		term.createDeviceList();
        
        if (term.deviceCount > 0) 
	    		term.connectDevice();
        
        // configure the device for Hyper-Term
    	if (DeviceState.DEV_NOT_CONNECT != term.getDeviceState()) 
    	{
    		// Only the terminal's own fields are passed here, so changing a setting means updating
    		// those fields before this click.
    		term.setConfig(term.baudRate,     // baud
				 term.dataBits,     // data bits
				 term.stopBits,     // stop bits
				 term.parity,     // parity
				 term.flowControl);    // flow control
    		
    		term.configured = true;
    		
    		term.onDeviceConfigured();
    		
        }
	}

}

/*
 * Sends the input field to a configured device, either as raw characters or, in hex mode, as bytes
 * decoded by hexToString. When echo is on, what was sent is appended to the output. The field is
 * cleared after a send. An empty field does nothing.
 */
package com.ftdi.j2xx.hyperterm;

import android.view.View;

class SendTextListener implements View.OnClickListener {
	final J2xxHyperTerm term;
	
	SendTextListener(J2xxHyperTerm term) { this.term = term; }
	
	@Override
	public void onClick(View v) {
		if (DeviceState.DEV_CONFIG != term.getDeviceState() || term.inputText.length() == 0)
			return;
		
		if (!term.hexMode)
		{
			if (term.echoEnabled)
        	{
        		String s;

        		s=term.inputText.getText() + "\n";
        		// Turns a typed backslash-n into a real newline in the echoed copy only; the bytes
        		// sent keep the literal characters.
        		s=s.replace("\\n", "\n");
            	term.appendText(s);
        	}
    		
        	int i=0;
    		int length = term.inputText.length();
    		for(i=0; i < length; i++)
    			term.writeBuffer[i] = (byte)term.inputText.getText().charAt(i);
    		term.sendData(length,term.writeBuffer);
                	    		
    		term.inputText.setText("");
		}
		else
		{
			// Odd-length input is rejected before decoding. For example, "0A1" fails here while
			// "0A1B" passes on to hexToString.
			if (term.inputText.length()%2 != 0)
				term.showMessage("Incorrect input for HEX format.\nIt should be 2 bytes for each HEX word.", 0);
			else
			{
				String hexstr = term.inputText.getText().toString();
				int length = 0;
				String text = null;
				
				try
				{
					text = term.hexToString(hexstr);
					TraceLog.log("Trace", "text:" + text);
					length = text.length();
		    			for (int i=0; i < length; i++)
		    				term.writeBuffer[i] = (byte)text.charAt(i);
		    			
		    			term.sendData(length, term.writeBuffer);
				}
				catch (IllegalArgumentException e)
				{
					// Decoding threw, so nothing was sent and nothing is echoed. The input stays
					// in the field for correction.
					term.showMessage("Incorrect input for HEX format.\nAllowed charater: 0~9, a~f and A~F", 0);
					TraceLog.log("Trace", "Illeagal HEX input.");
					return;
				}
				
				if (term.echoEnabled)
				{
					String s;
					
					s=hexstr + "(hex)\n";
					s=s.replace("\\n", "\n"); 
					// The echo shows the typed hex text with a "(hex)" marker rather than the
					// decoded bytes.
					term.hexEcho = true;
					term.appendText(s);
				}
			
				term.inputText.setText("");
			}
		}

	}
}

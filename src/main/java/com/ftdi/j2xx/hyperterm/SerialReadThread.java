package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Arrays;

/**
 * Polls the device every 100 ms for up to 10 KB and passes new data to the handler as message 0.
 */
class SerialReadThread extends Thread {
	final J2xxHyperTerm term;
	Handler 		handler;
	
	SerialReadThread(J2xxHyperTerm term, Handler h) {
		this.term = term;
		handler = h;
	}
	
	@Override
	public void run() {
    	
	    		while (term.readThreadRunning)
	    		{
	    			try {
						Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
	    			// While paused, data is still read so it does not pile up, but it is neither
	    			// saved nor shown.
	    			if (term.displayPaused == true)
	    			{
	    				// keep reading from the device, but do not display the data
	    				term.readData(10*1024, term.readBuffer);
	    			}
	    			else if (term.transferMode == 0)
	    			{
	    				// Data is only saved and shown in UART mode (0) and when readData returns
	    				// 0.
	    				if (term.readData(10*1024, term.readBuffer) == 0)
		    			{
	    					if (term.saveFileOpened == false)
	    					{
    							// The save file is opened at most once, on the first read after it
    							// was closed.
    							term.openSaveFile();
	    					}
	    						
	    						if ((term.saveFileOpened == true) && (term.saveFileStream != null))
		    					{
	    							try {
										// Writing is skipped when the file could not be opened,
										// but the data is still shown; a failed write ends the log.
										term.saveFileStream.write(term.readBuffer, 0, term.readCount);
									} catch (IOException e) {
										e.printStackTrace();
										term.timerRunning = false;
										handler.sendMessage(handler.obtainMessage(19));
									}
		    					}
		    			
		    		        // the message carries its own copy, as the next read reuses readBuffer
		    		        Message msg = handler.obtainMessage(0, Arrays.copyOf(term.readBuffer, term.readCount));
			        	handler.sendMessage(msg);
		    			}
	    			}
    	}
    }
}

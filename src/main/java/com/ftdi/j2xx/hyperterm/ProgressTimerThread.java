/*
 * Background timer that stamps startTime, then posts code 17 about every 100 ms so
 * TermMessageHandler refreshes the status line, until timerRunning is cleared elsewhere. On exit
 * it posts one more 17, records endTime and posts 18, which makes the handler call stopReceive.
 */
package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

class ProgressTimerThread extends Thread {
	final J2xxHyperTerm term;
	Handler 		handler;
	
	ProgressTimerThread(J2xxHyperTerm term, Handler h) {
		this.term = term;
	    handler = h;
	 }
	
	@Override
	public void run()
    {
		term.startTime = System.currentTimeMillis();
		
		// timerRunning is set inside run, so a clear made before the thread begins running is
		// overwritten.
		term.timerRunning = true;
		while (term.timerRunning == true)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// periodic progress update
            Message msg = handler.obtainMessage(17);
        	handler.sendMessage(msg);
		}
		
		Message msg = handler.obtainMessage(17);
    	handler.sendMessage(msg);
		
		term.endTime = System.currentTimeMillis();
		// timer finished
        msg = handler.obtainMessage(18);
    	handler.sendMessage(msg);
    }
}

/*
 * Main-thread dispatcher for the codes posted by the listeners, the reader and the timer thread.
 * It appends received data, writes send and receive progress to the status line, acts on
 * file-dialog results by starting saves, sends or protocol receives, and ends transfers. Code 9
 * falls through into 10, so the first receive notice also shows progress. Code 21 resets the
 * shared receive state, sets transfer mode 9 and starts a ZModemReceiver that posts back here.
 */
package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.text.DecimalFormat;

class TermMessageHandler extends Handler {
	final J2xxHyperTerm term;
	
	TermMessageHandler(J2xxHyperTerm term) {
		this.term = term;
	}

    @Override
    public void handleMessage(Message msg)
    {
    	    	String msgtxt = null;
    	    	
    	    	switch (msg.what)
    	    	{
    	    		case 0:	// new data read from the device, a copy in msg.obj
    	    			// The copy lets the reader reuse its buffer while this runs. readChars
    	    			// must be at least as long as any copy, since it is indexed up to
    	    			// data.length.
    	    			byte[] data = (byte[]) msg.obj;
    	    			// The count is only acted on when positive, so an empty read appends
    	    			// nothing and leaves totalReadCount unchanged.
    	    			if (data.length > 0)
    	    			{
    	    				term.totalReadCount += data.length;
    	    				for (int i = 0; i < data.length; i++)
    	    					term.readChars[i] = (char)data[i];
    	    				term.appendText(String.copyValueOf(term.readChars, 0, data.length));
    	    			}
    	    			break;
    	    			
    	    		case 1:	// send progress
    	    			msgtxt = term.protocolName;
    	    			// Up to 10 KB the count is shown in bytes, above that in KB with two
    	    			// decimals. The percentage divides by sendFileSize/100.0; for example,
    	    			// 5120 of 20480 bytes gives "Send:5120B(25.00%)".
    	    			if (term.sendByteCount <= 10*1024)
    	    				msgtxt += " Send:" + term.sendByteCount + "B(" + (new DecimalFormat("#.00")).format(term.sendByteCount/(term.sendFileSize/100.0)) + "%)";
    	    			else
    	    				msgtxt += " Send:" + (new DecimalFormat("#.00")).format(term.sendByteCount/1024.0) + "KB(" + (new DecimalFormat("#.00")).format(term.sendByteCount/(term.sendFileSize/100.0)) + "%)";
	        			
	        			term.updateStatus(msgtxt);
    	    			break;
    	        	
    	        	case 2:	// send done
    	        				term.showMessage("Send file Done.", 0);
    	        				msgtxt = term.protocolName;
    	    			// A zero-byte file is checked first, so no percentage is computed from a
    	    			// zero size in this case.
    	    			if (term.sendFileSize == 0)
    	    				msgtxt +=" - The sent file is 0 byte";
    	    			else if (term.sendFileSize < 100)
    	    				msgtxt += " Send:" + term.sendByteCount + "B(" + (new DecimalFormat("#.00")).format(term.sendByteCount * 100 / term.sendFileSize) + "%)";
    	    			else if (term.sendByteCount <= 10*1024)
        					msgtxt += " Send:" + term.sendByteCount + "B(" + (new DecimalFormat("#.00")).format(term.sendByteCount/(term.sendFileSize/100.0)) + "%)";
    	    			else
    	    				msgtxt += " Send:" + (new DecimalFormat("#.00")).format(term.sendByteCount/1024.0) + "KB(" + (new DecimalFormat("#.00")).format(term.sendByteCount/(term.sendFileSize/100.0)) + "%)";
						
    	    				// The millisecond difference is divided by 1000; for example, 1500 ms
    	    				// gives "in 1.5 seconds".
    	    				Double timeused = ((double)(term.endTime - term.startTime))/1000;
    	    				msgtxt += " in " + timeused.toString() + " seconds";
    	    				term.updateStatus(msgtxt);
    	    				
    	    				term.stopSendFile();
    	        			break;
    	        	case 3:	// saved file selected
    					term.dismissFileDialog();
    					TraceLog.log("Trace", "ACT_SELECT_SAVED_FILE_NAME transferMode:"+term.transferMode+" UART:" + (term.uartMode==true ? "True":"False"));
    					
    					// Code 3 is the result code LogDestinationListener gives the file dialog
    					// when an existing file is picked for logging.
    					term.startSaveToFile();
    					break;
    	        	case 4:	// ask for the name of a new file
    					// This only opens the name dialog. CreateFileListener posts code 5 with
    					// the full path once a valid name is entered.
    					term.showCreateFileDialog();
    					break;
    	        	case 5:	// new file name entered
	        			term.dismissFileDialog();
	        			TraceLog.log("Trace", "ACT_SAVED_FILE_NAME_CREATED transferMode:"+term.transferMode+" UART:" + (term.uartMode==true ? "True":"False"));
	        			// msg.obj is the directory-plus-name path built by CreateFileListener. It
	        			// replaces any earlier selection before the save starts.
	        			term.selectedFile = new File((String)msg.obj);
	        			term.startSaveToFile();
	        			break;
    	        			    	   
    	        	case 6:	// file to send selected
    	        			term.dismissFileDialog();
    	        			// Code 6 is the result code SendProtocolListener gives the file
    	        			// dialog. The protocol chosen there is held in tempTransferMode.
    	        			term.startSendFile();
    	        			
    	        			break;

    	        	case 7:
	        				term.showMessage("Do not pick a file.\nPlesae press \"Select Directory\" button to select current directory.", 1);
	        				break;
	        				
    	        	case 8:
		        				msgtxt = term.protocolName + " - No response when send file.";
		        				term.showMessage(msgtxt, 1);
		        				
		        				term.updateStatus(msgtxt);
		        				
		        				// A send with no response is shown as an error and then ends
		        				// through stopSendFile, as a finished send does.
		        				term.stopSendFile();
		        			break;
	        			
    	        	case 9:
    					term.showMessage(term.protocolName + " - Receiving data...", 1);
    					// falls through to the progress update
    				case 10:	// receive progress
    					msgtxt = term.protocolName;
    					// Uses the same 10 KB threshold as sending; for example, 20480 received
    					// bytes show as "Receive 20.00KBytes".
    					if (term.receivedBytes <= 10*1024)
    						msgtxt += " Receive " + term.receivedBytes + "Bytes";
    					else
    						msgtxt += " Receive " + (new DecimalFormat("#.00")).format(term.receivedBytes/1024.0) + "KBytes";
    					
    					term.updateStatus(msgtxt);
    					break;
    	        	
    	        	case 11:	// receive done
    					// stopReceive runs before the summary is built, so the summary reads
    					// receivedBytes, startTime and endTime as they stand after it.
    					term.stopReceive();
    					
    					msgtxt = term.protocolName;
    					if (term.receivedBytes <= 10*1024)
    						msgtxt += " Receive " + term.receivedBytes + "Bytes";
    					else
    						msgtxt += " Receive " + (new DecimalFormat("#.00")).format(term.receivedBytes/1024.0) + "KBytes";
    					
    					
    					// Reuses timeused from case 2, since all switch cases share one scope. It
    					// is assigned here before use.
    					timeused = ((double)(term.endTime - term.startTime))/1000;
    					msgtxt += " in " + timeused.toString() + " seconds";
    									
    					term.updateStatus(msgtxt);
    					break;
    				case 12:	// receive done without incoming data
    					// Unlike code 11, the status is written before stopReceive, and no elapsed
    					// time is shown.
    					msgtxt = term.protocolName + " - No Incoming Data.";
        				term.showMessage(msgtxt, 1);
    	        	
    					msgtxt = term.protocolName;
    	        	if (term.receivedBytes <= 10*1024)
    	        		msgtxt += " Receive " + term.receivedBytes + "Bytes";
    	        	else
    	        		msgtxt += " Receive " + (new DecimalFormat("#.00")).format(term.receivedBytes/1024.0) + "KBytes";
    	        	
    				term.updateStatus(msgtxt);
    				term.stopReceive();
    					break;
    	
    	        	case 13:	// receive directory selected
    					term.dismissFileDialog();
    					// Code 13 comes from LogProtocolListener's directory picker for receive
    					// modes 7 and 9.
    					term.startProtocolReceive();
    					break;
    	        	
    	        	case 14:
	        				term.showMessage(term.protocolName + " - Open save file fail!", 1);
	        				break;
	        				
	        		case 15:
	        				term.showMessage("YModem - Can't parse packet due to incorrect data format!", 1);
	        				// A packet that cannot be parsed cancels the receive after the message
	        				// is shown.
	        				term.cancelReceive();
	        				break;
    	
	            		case 16:
	            					term.showMessage("Stop sending file.", 1);
	    					break;
	            		case 17:	// periodic update from the timer thread
	            			msgtxt = term.protocolName;
	        				if (term.totalReadCount <= 10*1024)
	        					msgtxt += " Receive " + term.totalReadCount + "Bytes";
	        				else
	        					msgtxt += " Receive " + (new DecimalFormat("#.00")).format(term.totalReadCount/1024.0) + "KBytes";
	        				
	        				// Unlike the final summaries, this measures up to the current time and
	        				// shows totalReadCount, the running total added by code 0. For
	        				// example, a start 3500 ms ago shows "in 3.5 seconds".
	        				timeused = ((System.currentTimeMillis() - term.startTime))/1000.0;
	        				msgtxt += " in " + timeused.toString() + " seconds";
				        				
	        				term.updateStatus(msgtxt);
	            			break;
	            			
	            		case 18:	// timer thread finished
	            			// Code 18 is ProgressTimerThread's last message, posted after it
	            			// records endTime, so the receive stops once the timer loop ends.
	            			term.stopReceive();
	            			break;
	            			
	            		case 19:
	            				term.showMessage("Stop saving to file.", 1);
			        		break;
	            			
	            		case 20:	// ZModem finished
	            				// The state number is shown as it is. Only state 20 also brings up
	            				// a completion message.
	            				term.updateStatus("zmodemState:" + term.zmodemState);
	        				
	        				if (20 == term.zmodemState)
	        					term.showMessage("ZModem revice file done.", 0);
	        				break;
	        				
	        			case 21:	// start a ZModem receive
	            			term.uartMode = false;
	            			term.transferMode = 9;	// ZMODEM
		    				
		    				term.protocolName = "ZModem";
		    				
		    				// These resets match LogProtocolListener.resetTransferState and happen
		    				// before prepareReceive.
		    				term.packetNumber = 1;
		    				term.packetHeader[0] = 0;
		    				term.receivedBytes = 0;
		    				term.receiveStarted = false;
		    				term.receiveEnded = false;
		    				
		    				term.receiveFile = null;
		    				
	    	    			term.prepareReceive();
	    	    			// zmodemState and startTime are set before the receiver thread starts,
	    	    			// so it begins from these values.
	    	    			term.zmodemState = 1;
	    	    			
		    				term.startTime = System.currentTimeMillis();
	    	    			// The receiver is given this handler so it can post its results back
	    	    			// here.
	    	    			new ZModemReceiver(term, this).start();
	            			break;
	    	    			
	            		case 98:
		            			term.showMessage("INFO:" + msg.obj, 1);
		        				break;
		        				
	            		case 99:
		            			// msg.obj may be null here, so the text is only shown
		            			// when present.
		            			if (msg.obj != null)
		            				term.showMessage("UNHANDLED CASE:" + msg.obj, 1);
		            			else
		            				term.showMessage("UNHANDLED CASE ?", 1);
		            			break;
	            			
    	        	default:
	        				// An unknown code only shows a message and leaves all state unchanged.
	        				term.showMessage("NG CASE", 1);
	        				break;
    	    	}
    }
}

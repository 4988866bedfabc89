/*
 * Sends a file over the terminal link as an XMODEM sender on its own thread, using 128-byte blocks
 * with a checksum or CRC-16, or 1024-byte blocks with CRC-16, as chosen by term.transferMode. The
 * run loop waits for the receiver's start request, then sends one block per ACK, resends the held
 * block on NAK, and ends with EOT. The ackReceived, nakReceived and cReceived flags on term are
 * polled here and only cleared by this class once acted on. Progress and the final outcome go to
 * the GUI as Handler messages with codes 1, 2, 8 and 16.
 */
package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

class XModemSendThread extends Thread {
	Handler		handler;
	FileInputStream inputStream;
	final J2xxHyperTerm term;
	
	/**
	 * The stream is read from its current position and is not closed here; a null stream skips the
	 * transfer and reports code 16 or 8.
	 */
	XModemSendThread (J2xxHyperTerm hyperTerm, Handler guiHandle, FileInputStream fs) {
		term = hyperTerm;
		handler = guiHandle;
		inputStream = fs;
		setPriority(Thread.MAX_PRIORITY);		
	}	

@Override
public void run()
{
	int		readcount = 0;
	boolean	bRunning = true;
	boolean	bSuccess = false;
	boolean started = false;
	boolean eot = false;
	// Held as a byte so the block number wraps from 255 back to 0; it is incremented before each
	// new block, so the first block is 1.
	byte packetNumber = 0;
	int nakcount = 0;
	byte[] data;
	int packetlength = 128;
	
	// Statistics kept on term start from zero for each transfer.
	term.sendByteCount = 0;
	term.startTime = System.currentTimeMillis();
	term.nakCount = 0;
	
	// transfer modes: 2 = checksum, 4 = CRC, 6 = 1K blocks with CRC
	if (6 == term.transferMode) {
		packetlength = 1024;
		data = new byte[1024];
	}
	else {
		packetlength = 128;
		data = new byte[128];		
	}

	if (null != inputStream) {
		while(bRunning) {	
			if (eot) {
				// After EOT, the EOT byte is sent again every 100 ms until an ACK arrives.
				long now = System.currentTimeMillis();
				while (!term.ackReceived) {
					TraceLog.log("XM-Send", "EOT wait xModemGetAck == false");
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					term.sendByte((byte) 4);	// EOT
					// Whole seconds make this exceed 10 only from 11000 ms on, so this wait lasts
					// about 11 s.
					if ((((System.currentTimeMillis() - now) / 1000) > 10)) {
						TraceLog.log("Trace", "File send done but no response.");
						break;
					}
				}
				bSuccess = true;
				term.ackReceived = false;
				bRunning = false;
			}
			else {
				// Wait for ACK/NAK, or for the receiver to request the transfer
				if (started) {
					int noAckCount = 0;
					while(term.ackReceived == false && term.nakReceived == false) {
						noAckCount++;
						TraceLog.log("XM-Send", "wait xModemGetAck == false && xModemGetNak == false noAckCount:" + noAckCount);
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Each poll sleeps 10 ms, so 6000 polls give roughly a 60 s wait for the
						// reply to the last block.
						if (noAckCount > 100 * 60) {
							TraceLog.log("XM-Send", "No ACK or NAK response, stop sending file.");
							bRunning = false;
							break;
						}
					}
				}
				else {
					long startTime = System.currentTimeMillis();
					// Mode 2 starts on the receiver's NAK, modes 4 and 6 on its 'C'; this is
					// polled every 500 ms for up to 90 s.
					while((2 == term.transferMode && term.nakReceived == false) ||
						(4 == term.transferMode && term.cReceived == false) ||
						(6 == term.transferMode && term.cReceived == false)) {
							TraceLog.log("XM-Send", "checkCondition == false, wait... transferMode:"+term.transferModeName);
							
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// time out: 90 seconds.
							if (((System.currentTimeMillis() - startTime) / 1000) > 90) {
								TraceLog.log("XM-Send", "No ask for send file, stop sending file. transferMode:"+term.transferModeName);
								bRunning = false;
								// Setting started keeps the branch below from sending a first
								// block after the timeout; with no ACK or NAK pending, nothing
								// more is sent and the loop ends.
								started = true;
								break;
							}
					}
				}

                // On the first pass started is false, so the receiver's start request, not an ACK,
                // releases block 1.
                if (term.ackReceived || (started == false)) 
                {
                	TraceLog.log("XM-Send", "ACK - send next packet");
                	if (false == started) {
                		TraceLog.log("XM-Send", "ACK - send next packet - 1st case");
                		term.lastProgressTime = System.currentTimeMillis();                		
                		started = true;
                		// A NAK left set from the start request would otherwise make the next wait
                		// see a NAK at once and resend block 1.
                		term.nakReceived = false;
                		term.cReceived = false;
                		term.aborted = false;

    					Message msg = handler.obtainMessage(1);
    					handler.sendMessage(msg);                    		
                	}
                	term.ackReceived = false;
                	packetNumber++;
					if (6 == term.transferMode)
                		term.packetBuffer[0] = 2;	// STX
					else
                		term.packetBuffer[0] = 1;	// SOH

					term.packetBuffer[1] = packetNumber;
                	// Byte 2 is the one's complement of the block number, e.g. block 3 (0x03)
                	// gives 0xFC.
                	term.packetBuffer[2] = (byte)~packetNumber;
                	
					try {
						// An IOException ends the transfer as a failure; nothing more is sent.
						readcount = inputStream.read(data, 0, packetlength);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}

					// Only positive counts are added; -1 at end of file leaves the total
					// unchanged.
					if (readcount > 0)
						term.sendByteCount += readcount;
					
					TraceLog.log("XM-Send", "sendByteCount:" + term.sendByteCount+" readcount:"+readcount);
					
					term.currentTime = System.currentTimeMillis();
					// Progress messages (code 1) are throttled to one per 200 ms, counted from
					// when the first block went out.
					if (term.currentTime - term.lastProgressTime >= 200) {
						// send data packet progress
						Message msg = handler.obtainMessage(1);
						handler.sendMessage(msg); //update progress 
						
						term.lastProgressTime = term.currentTime;
					}
    					
					// A read may return fewer bytes than asked before end of file; such a short
					// block is padded below and sent, and the next read carries on from there.
					if (packetlength == readcount)// data packet
					{
						if (2 == term.transferMode)
						{						
							int checksum = 0;                         

							for(int i = 0; i < 128; i++)
							{
								term.packetBuffer[i + 3] = data[i];
								// Summing signed bytes and casting to a byte keeps the low 8 bits,
								// the same as an unsigned sum mod 256: bytes 0xFF and 0x02 give -1
								// + 2 = 1, and 255 + 2 = 257, mod 256 = 1.
								checksum += data[i];
							}
							term.packetBuffer[131] = (byte)checksum;
							term.sendPacket(132, term.packetBuffer);
						}
						else if (4 == term.transferMode)
						{
							byte[] crc;

							for(int i = 0; i < 128; i++)
							{
								term.packetBuffer[i + 3] = data[i];
							}
							// The CRC covers only the 128 data bytes from offset 3, not the
							// header; its two bytes go at 131 and 132, making a 133-byte packet.
							crc = term.calcCrc16(term.packetBuffer, 3, 128);
							
							term.packetBuffer[131] = crc[0];
							term.packetBuffer[132] = crc[1];
							term.sendPacket(133, term.packetBuffer);
						}
						else if (6 == term.transferMode)
						{
							byte[] crc;
							
							for(int i = 0; i < 1024; i++)
							{
								term.packetBuffer[i + 3] = data[i];
							}
							crc = term.calcCrc16(term.packetBuffer, 3, 1024);
							
							term.packetBuffer[1027] = crc[0];
							term.packetBuffer[1028] = crc[1];
							// The packet is 3 header bytes + 1024 data + 2 CRC bytes = 1029.
							term.sendPacket(1029, term.packetBuffer);
						}
						nakcount = 0;
					}
					else if (readcount > 0)// data packet
					{					
						TraceLog.log("XM-Send", "ACK - readcount > 0");	
						if (2 == term.transferMode)
						{
							int checksum = 0;
							int currentPacketIndex = 0;
							
							for(int i = 0; i < readcount; i++)
							{
								term.packetBuffer[currentPacketIndex + 3] = data[i];
								checksum += data[i];
								currentPacketIndex++;
							}
							// Pads to the full 128 bytes; the pad bytes are zero and add nothing
							// to the checksum.
							for(int i = 0; i < 128 - readcount; i++) 
							{
								// Padding with NULL
								term.packetBuffer[currentPacketIndex + 3] = 0;
								currentPacketIndex++;
							}
							term.packetBuffer[131] = (byte)checksum;
							term.sendPacket(132, term.packetBuffer);
							nakcount = 0;
						}
						else if (4 == term.transferMode)
						{
							byte[] crc;
							int currentPacketIndex = 0;
							
							for(int i = 0; i < readcount; i++)
							{
								term.packetBuffer[currentPacketIndex + 3] = data[i];
								currentPacketIndex++;
							}
							// CRC modes pad with 0x1A, and the CRC is taken over the padded block.
							for(int i = 0; i < 128 - readcount; i++) 
							{
								// Padding with EOF (0x1A)
								term.packetBuffer[currentPacketIndex + 3] = 0x1A;
								currentPacketIndex++;
							}
							crc = term.calcCrc16(term.packetBuffer, 3, 128);
							
							term.packetBuffer[131] = crc[0];
							term.packetBuffer[132] = crc[1];
							term.sendPacket(133, term.packetBuffer);
							nakcount = 0;
						}
						else if (6 == term.transferMode)
						{
							byte[] crc;
							int currentPacketIndex = 0;
							
							for(int i = 0; i < readcount; i++)
							{
								term.packetBuffer[currentPacketIndex + 3] = data[i];
								currentPacketIndex++;
							}
							for(int i = 0; i < 1024 - readcount; i++) 
							{
								// Padding with EOF (0x1A)
								term.packetBuffer[currentPacketIndex + 3] = 0x1A;
								currentPacketIndex++;
							}
							crc = term.calcCrc16(term.packetBuffer, 3, 1024);
							
							term.packetBuffer[1027] = crc[0];
							term.packetBuffer[1028] = crc[1];
							term.sendPacket(1029, term.packetBuffer);
							nakcount = 0;
						}
						else
						{							
							TraceLog.log("XM-Send", "XMODEM NG case, Mode:"+term.transferMode);	
							nakcount = 0;
						}
					}
					else if ((readcount == 0) || (readcount == -1))
					{
						// The EOT is sent once here and the next pass repeats it; ackReceived was
						// already cleared above, so only a fresh ACK ends that wait.
						TraceLog.log("XM-Send", "ACK - readcount = 0, -1, no data, send EOT");	
						term.sendByte((byte) 4);	// EOT
						eot = true;
						nakcount = 0;
					}
					else
					{
						TraceLog.log("XM-Send", "XMODEM NG case readcount:"+readcount);
						nakcount = 0;
					}
                }
                else if (term.nakReceived)
                {
                	term.nakCount++;
                    nakcount ++;
                    // nakcount counts NAKs in a row for the current block and is reset when a new
                    // block is sent, so the 11th consecutive NAK stops the transfer; term.nakCount
                    // keeps the running total.
                    if (nakcount > 10)
                    {
                    	TraceLog.log("XM-Send", "Get NAK too many times, stop transer");
                        bRunning = false;
                    }
                    else
                    {
                    	TraceLog.log("XM-Send", "NAK - Re-send previous packet");	
                    	term.nakReceived = false;
                        // packetBuffer still holds the last block, since it is only rebuilt after
                        // an ACK, so the resend length just follows the mode.
                        if (6 == term.transferMode)
                        	term.sendPacket(1029, term.packetBuffer);
                        else if (4 == term.transferMode)
                        	term.sendPacket(133, term.packetBuffer);
                        else
                        	term.sendPacket(132, term.packetBuffer);
                    }
                }
			}
			
			// Clearing term.sendActive stops the loop after the current step, and that stop is
			// reported as code 16 below.
			if (!term.sendActive)
				break;
		}
	}

    // Transfer finished, back to idle
	term.transferMode = 0;	
	// Every exit reaches this point, including an IOException or a null stream, so the terminal
	// returns to idle in each case.
	term.idle = true;

	// Outcome codes: 2 after the EOT wait, 16 when sending was switched off, and 8 for any other
	// stop, such as a timeout or too many NAKs.
	if (bSuccess)
	{
		term.endTime = System.currentTimeMillis();
        Message msg = handler.obtainMessage(2);
        handler.sendMessage(msg);
	}
	else if (!term.sendActive)
	{
		Message msg = handler.obtainMessage(16);
		handler.sendMessage(msg);
	}
	else {
        Message msg = handler.obtainMessage(8);
        handler.sendMessage(msg);
	}
}		
}

package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

/**
 * Receives a YMODEM transfer by polling term.modemReceiveDataBytes[0] and packet fields filled elsewhere,
 * replying with ACK, NAK or 'C' after each packet.
 */
class YModemReceiveThread extends Thread {
	Handler	handler;
	final J2xxHyperTerm term;

	YModemReceiveThread (J2xxHyperTerm hyperTerm, Handler guiHandle) {
		term = hyperTerm;
		handler = guiHandle;
		setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void run() {
		boolean bTimeout = false;
		boolean bSuccess = false;
		int noDataCount = 0;
		int requestPacket;
		int ymodemPacketSize = 0;		
		int packetErrorCount = 0;
		int firstPacketErrorCount = 0;
		// Byte sent at the end of each pass: 0x15 NAK, 0x06 ACK or 0x43 'C'.
		int replyByte = 0x15;	// NAK until a packet is accepted
		long  currentTime;
		long  lastProgressTime = 0;
		
		term.receiving = true;
		term.headerReceived = false;
		term.nakCount = 0;

		while(term.receiving) {
			TraceLog.log("YM-Rec", "ymodemPacketSize:"+ymodemPacketSize + " iTotalBytes:"+term.totalBytes);
			TraceLog.log("YM-Rec", "modemRemainData:"+term.remainData);
			
			noDataCount = 0;
			int prevRxDataCount = 0;
			int noDataCheckPoint = 20;
			
			// wait until data packet header received; after 200 ms without one the stall checks
			// below take over, with their reply resend and 60-second timeout.
			while(term.modemReceiveDataBytes[0] < 1)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (term.transferEnabled == false)
					break;
				if (++noDataCount > noDataCheckPoint)
					break;
			}

			// The first byte selects the expected size: STX means 1029 bytes, anything else 133.
			requestPacket = term.readPacketType();
			if (0x02 == requestPacket)
				ymodemPacketSize = 1029; // 1024 data + 5
			else  // 0x01, 0x04(EOT only)
				ymodemPacketSize = 133; 
			// 133 bytes, 128 data + 5 

			TraceLog.log("YM-Rec", "ymodemPacketSize:"+ymodemPacketSize);

			int stallCount = 0;

			// Sleeps 10 ms per pass; the stall checks below fire at 20 passes and every 10 after,
			// about every 100 ms.
			while (term.modemReceiveDataBytes[0] < ymodemPacketSize) // wait until the whole packet is received
			{	
				TraceLog.log("Trace", "modemReceiveDataBytes:"+term.modemReceiveDataBytes[0]);
				noDataCount++;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			
				int currentPacketType = term.readPacketType();
			
				// An EOT byte at the head ends the wait at once instead of waiting for a full
				// packet.
				if (0x04 == currentPacketType)
					break;
				// a header that comes after the wait above sets the size as it does there
				if (currentPacketType >= 0)
					ymodemPacketSize = (0x02 == currentPacketType) ? 1029 : 133;

				if (term.transferEnabled == false)
					break;
				
				// no data in PacketBuffer (timeout/error case)
				if (10 == noDataCount) 
				{
					prevRxDataCount = term.modemReceiveDataBytes[0];
				}
				else if (noDataCount > noDataCheckPoint) 
				{
					noDataCheckPoint += 10;
					
					if (prevRxDataCount == term.modemReceiveDataBytes[0]) 
					{
						// get some part, but no remaining data in a period of time
						if (term.progressStarted) 
						{
							// Counts stalled checks once data has started; the fourth stalled
							// check drops the partial packet and sends NAK.
							if (0 == stallCount)
							{
								// if no data at the beginning of transmission
								if (0 == term.modemReceiveDataBytes[0]) 
								{
									TraceLog.log("YM-Rec", "Resend ackData:"+replyByte);
									term.sendByte((byte) replyByte);
								} else {
									stallCount = 1; // Timer on
								}
							} 
							else if (1 == stallCount) 
							{
								stallCount = 2;
								TraceLog.log("YM-Rec", "A period of time no data...1");
							} 
							else if (2 == stallCount) 
							{
								stallCount = 3;
								TraceLog.log("YM-Rec", "A period of time no data...2");
							} 
							else if (3 == stallCount) 
							{
								TraceLog.log("YM-Rec", "A period of time no data...3");
								TraceLog.log("YM-Rec", "modemReceiveDataBytes[0]:"+term.modemReceiveDataBytes[0]+" iTotalBytes:"+term.totalBytes+" Set data buffer to 0");
								// discard the partial packet and ask for a resend
								term.receivePacket(term.totalBytes, term.packetBuffer);
								term.totalBytes = 0;
								term.modemReceiveDataBytes[0] = 0;
								TraceLog.log("YM-Rec", "NG case, Send NAK");
								term.sendByte((byte) 0x15); // send NAK
							} // stallCount				
						} // progressStarted
					} 
					else if (term.progressStarted == false) 
					{ 
						// Start receiving...
						term.progressStarted = true;
						Message msg = handler.obtainMessage(9);
						handler.sendMessage(msg);
					} 
					else {
						// Start to get more data.
						stallCount = 1;
						TraceLog.log("YM-Rec", "Continue getting data...");
						// reset waiting counter and backup modemReceiveDataBytes
						prevRxDataCount = term.modemReceiveDataBytes[0];
					}
				} // period(noDataCheckPoint) timer
        
				// time out: 60 seconds.
				if (noDataCount > 60 * 100) 
				{ 	// No incoming data at all
					bTimeout = true;
					break;
				}
			}

			if (term.transferEnabled == false) 
			{
				Message msg = handler.obtainMessage(19);
				handler.sendMessage(msg);

				term.transferMode = 0;
				term.idle = true;
				term.receiving = false;
				continue;
			}

			if (bTimeout) 
			{
				TraceLog.log("YM-Rec", "YM no incoming packet for a period of time");
				
				Message msg = handler.obtainMessage(12);
				handler.sendMessage(msg);
				
				term.transferMode = 0;
				term.idle = true;
				term.receiving = false;
				continue;
			}

			// First EOT: ACK then 'C' and the loop goes on, so the next packet, the closing
			// header, is caught by bSuccess below.
			if (0x04 == term.readPacketType()) {
				TraceLog.log("YM-Rec", "EOT send ack & C");
				term.receivePacket(1, term.packetBuffer);	// read EOT
				term.endTime = System.currentTimeMillis();
				bSuccess = true;
				// ACK & C as it is end of this modem session.
				term.sendByte((byte) 0x06);	// ACK
				term.sendByte((byte) 0x43);	// 'C'
				continue;			
			}
			else {
				// packet data. proc next step
				byte status = term.receivePacket(ymodemPacketSize, term.packetBuffer);
				
				// A packet after EOT ends the session: it is ACKed without parsing and reported as
				// finished.
				if (bSuccess) {
					TraceLog.log("YM-Rec", "Get last packet after EOT send ack");
					term.sendByte((byte) 0x06);	// ACK
					
					Message msg = handler.obtainMessage(11);           
					handler.sendMessage(msg);
					
					term.transferMode = 0;
					term.idle = true;
					term.receiving = false;

					continue;
				}
					
				if (status != 0)
					TraceLog.log("YM-Rec", "YMRead - status error");
				
				TraceLog.log("YM-Rec", "Mode:"+term.transferMode+" data 0:["+Integer.toHexString(term.packetBuffer[0])+"] 1:["+Integer.toHexString(term.packetBuffer[1])+"] 2:["+Integer.toHexString(term.packetBuffer[2])+"]");
				
				boolean bData;
				if (term.headerReceived == false) {
					// first packet
					bData = term.parseFirstPacket();
					if (false == bData) {
						firstPacketErrorCount++;
						// The first packet gets up to 9 NAKs; the tenth failure cancels.
						if (10 != firstPacketErrorCount) {
							TraceLog.log("YM-Rec", "YModem: first packet parse NG!");
							term.sendByte((byte) 0x15);	// NAK
							continue;
						}
						else {
							TraceLog.log("YM-Rec", "YModem: can't parse first packet, cancel transfer");			
							Message msg = handler.obtainMessage(15);          
							handler.sendMessage(msg);
							
							term.transferMode = 0;
							term.idle = true;
							term.receiving = false;							
							continue;
						}
					}
					
					// first packet 
					if (false == term.openSaveFile()) {
						TraceLog.log("YM-Rec", "YModem: open save file fail!");
						
						Message msg = handler.obtainMessage(14);
						handler.sendMessage(msg);
						
						term.transferMode = 0;
						term.idle = true;
						term.receiving = false;
						continue;
					}				
				}
				else {
					bData = term.receiveDataPacket();
				}

				// receive data progress
				if (term.headerReceived) {
					currentTime = System.currentTimeMillis();
					if (currentTime - lastProgressTime >= 200) {
						{
							Message msg = handler.obtainMessage(10);          
							handler.sendMessage(msg);
						}
						lastProgressTime = currentTime;
					}
				} // receive data progress
				
				if (false == bData) {
					TraceLog.log("YM-Rec", " Y rec packet NG:"+term.packetNumber);

					packetErrorCount++;
					term.nakCount++;
					
					// Counts failures in a row, reset on any good packet; the eleventh stops the
					// transfer.
					if (packetErrorCount > 10) {
						TraceLog.log("YM-Rec", "Get NAK too many times, stop transfer");
						
						Message msg = handler.obtainMessage(12);
						handler.sendMessage(msg);

						term.transferMode = 0;
						term.idle = true;
						term.receiving = false;
						continue;
					}
					
					replyByte = 0x15;	// NAK
				} // bData
				else { // bData true
					TraceLog.log("YM-Rec", " Y rec packet OK pkt:"+term.packetNumber);
					packetErrorCount = 0;
					
					if (term.headerReceived == false) { // header info packet received
						lastProgressTime = System.currentTimeMillis();
						term.startTime = System.currentTimeMillis();
						
						Message msg = handler.obtainMessage(9);
						handler.sendMessage(msg);
						
						term.headerReceived = true;	
						
						term.progressStarted = true;
						
						// Notify the remote that we've got this packet
						term.sendByte((byte) 0x06);	// ACK
						replyByte = 0x43; 	// 'C'
					}
					else if (term.duplicatePacket) {
						term.duplicatePacket = false; // reset
						replyByte = 0x06; 	// ACK
					}
					else {	// next packet
						term.packetNumber++;
						replyByte = 0x06; 	// ACK
					}				
				}
			}

			term.sendByte((byte) replyByte);
		} // while(term.receiving)
	} 
}

/*
 * Receives one file from a peer over a serial link using ZModem, on its own thread, writing the
 * data to term.saveFileStream and reporting to the UI through Handler messages. run() steps a
 * state machine kept in term.zmodemState: take the start string and header, answer with fixed
 * frames, read the file-info packet and open the save file, then decode data chunks until the end
 * of data is found, and finish with the closing exchange. Parsing, decoding, reads and sends are
 * done by J2xxHyperTerm methods, which exchange data through term.dataBuffer and the count array.
 * term.zmodemRunning ends the loop, and zm_eof_flag chooses the result message.
 */
package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * run() begins with whatever term.zmodemState holds, so the caller sets the starting state before
 * start().
 */
class ZModemReceiver extends Thread
{

	final J2xxHyperTerm term;
	/**
	 * Receives progress and result messages: 9, 10, 11, 12, 14, 19 and 20 are the codes used here.
	 */
	Handler		handler;

    ZModemReceiver( J2xxHyperTerm hyperTerm, Handler handler )
    {
    	term = hyperTerm;
    	this.handler = handler;
    	setPriority(Thread.MAX_PRIORITY);
    }

	//************************************************************************
	//* ZModemReceiver::run
	//************************************************************************
	/*
	 *  Recive file by zmodem procotol
	 */
    public void run()
    {
    	// Holds the fixed outgoing frames, 21 bytes at most; each send state overwrites it fully
    	// up to the length it sends.
    	byte zm_data[] = new byte[24];
    	int 	readCount = 0;
    	// One-element array used as an in/out byte count for the zm* helpers, which can change
    	// count[0] in place.
    	int[]  count = new int[1];
    	// Set only after a data chunk in which the end of data is found; at the end it picks
    	// message 11 even if the closing steps later fail.
    	boolean zm_eof_flag = false;

        term.zmodemRunning=true;
        term.receivedBytes = 0;
        term.lastDisplayTime = System.currentTimeMillis();

        while( term.zmodemRunning )
        {
        	// While transfer is disabled, each pass posts message 19 and skips the state machine,
        	// and the loop keeps going until transfer is enabled or zmodemRunning is cleared.
        	if( term.transferEnabled == false )
        	{
                Message  message = handler.obtainMessage(19);
                handler.sendMessage(message);
        		continue;
        	}

  		    // Progress message 10 is posted at most about every 200 ms, and only in states 10 and
  		    // up.
  		    if( term.zmodemState >= 10 )
  		    {
                term.currentTime = System.currentTimeMillis();

                if(( term.currentTime - term.lastDisplayTime ) > 200L )
                {
	                Message  message = handler.obtainMessage(10);
	                handler.sendMessage(message);
	                term.lastDisplayTime = term.currentTime;
                }
    		}

        	switch( term.zmodemState )
        	{
    		case 0:    /* ZRQINIT */
    		{
    			TraceLog.log("ZM-Rec", "state: ZRQINIT" );

    		    // A missing or wrong start string leaves the state at 0, so the next pass waits
    		    // another 20 s for it.
    		    if(term.readBytes( 3, 0 , 20000))
   			    {
   		            if( ( term.dataBuffer[0] == 0x72 ) &&	//'r'
   		        	    ( term.dataBuffer[1] == 0x7a ) &&	//'z'
   		        	    ( term.dataBuffer[2] == 0x0d ))
				    {
   		        		term.startTime = System.currentTimeMillis();
		    			TraceLog.log("ZM-Rec", "Get startup string");

                        // The 21 bytes after the start string must be read within 10 s and parse
                        // to a positive result before the receiver answers; on failure the state
                        // stays 0.
                        if(term.readBytes(21, 0, 10000))
   						{
   						    if( term.parseZModemHeader() > 0 )
   						    {
   						    	TraceLog.log("ZM-Rec", "parseZModemHeader OK");
   						    	TraceLog.log("ZM-Rec", "go next state - ZRINIT" );
   						    	term.zmodemState = 1;

     			                Message  message = handler.obtainMessage(9);
     			                handler.sendMessage(message);
   						    }
   						    else
   						    {
   	   				    		TraceLog.log("ZM-Rec", "ZRQINIT parseZModemHeader NG");
   						    }
   						}
    		    	}
    		    	else
    		    	{
					    TraceLog.log("ZM-Rec", "Not startup string");
				    }
    		    }
		    	else
		    	{
				    TraceLog.log("ZM-Rec", "No startup string");
			    }
			    break;
    		}

    		// States 1 and 11 send the same 21-byte frame and differ only in the state that
    		// follows: 1 goes to 4 and 11 goes to 8.
    		case 1:    /* ZRINIT */
    		case 11:   /* ZEOF */
		    {
		    	TraceLog.log("ZM-Rec","send ZRINIT packet..." );

		    	zm_data[0] = 0x2a;	//'*'
		    	zm_data[1] = 0x2a;	//'*'
		    	zm_data[2] = 0x18;	//ZDLE
		    	zm_data[3] = 0x42;	//'B'
		    	zm_data[4] = 0x30;	//'0'
		    	zm_data[5] = 0x31;	//'1'
		    	zm_data[6] = 0x30;	//'0'
		    	zm_data[7] = 0x30;	//'0'
		    	zm_data[8] = 0x30;	//'0'
		    	zm_data[9] = 0x30;	//'0'
		    	zm_data[10] = 0x30;	//'0'
		    	zm_data[11] = 0x30;	//'0'
		    	zm_data[12] = 0x30;	//'0'
		    	zm_data[13] = 0x33;	//'3'
		    	zm_data[14] = 0x39;	//'9'
		    	zm_data[15] = 0x61;	//'a'
		    	zm_data[16] = 0x33;	//'3'
		    	zm_data[17] = 0x32;	//'2'
		    	zm_data[18] = 0x0d;
		    	zm_data[19] = 0x0a;
		    	zm_data[20] = 0x11;

		    	term.sendData( 21, zm_data );

		    	if( 1 == term.zmodemState )
		    	{
		    		TraceLog.log("ZM-Rec","state: ZRINIT, send ZRINIT packet..." );
		    		TraceLog.log("ZM-Rec","go next state - ZFILE" );
		    		term.zmodemState = 4;
		    	}
		    	else if( 11 == term.zmodemState )
		    	{
		    		TraceLog.log("ZM-Rec","state: ZEOF, send ZRINIT packet..." );
		    		TraceLog.log("ZM-Rec","go next state - ZFIN" );
		    		term.zmodemState = 8;
		    	}

			    break;
		    }

    		case 4:    /* ZFILE */
		    {
				// Expects a 10-byte packet whose first four bytes mark it; if it doesn't arrive or
				// doesn't match, the file info is skipped and the receiver still goes on to state
				// 9.
				if(term.readBytes(10, 0, 10000))
				{
					if( ( term.dataBuffer[0] == 0x2a ) &&
	        	        ( term.dataBuffer[1] == 0x18 ) &&
	        	        ( term.dataBuffer[2] == 0x41 ) &&
	        	        ( term.dataBuffer[3] == 0x04 ))
					{
						TraceLog.log("Trace","ZFILE packet");

						// count[0] gives zmWaitFileInfoData the number of bytes already in the
						// buffer, 9 if the follow-up read worked and 0 if not.
						if( term.readBytes( 9, 0, 1000 ))
					    	 count[0] = 9;
						else
						{
							count[0] = 0;
			        		TraceLog.log("ZM-Rec","get zfile packet NG!");
						}

			        	TraceLog.log("ZM-Rec","zmWaitFileInfoData ++");
			        	term.zmWaitFileInfoData( count );
	        		    TraceLog.log("ZM-Rec","zmWaitFileInfoData --");
	        		    // Uses the count as zmWaitFileInfoData left it, so the order wait, then
	        		    // parse, then open is required.
	        		    term.zmParseFileInfo( count[0] );

	        		    // This break leaves the switch before state 9 is set, so a save file that
	        		    // can't be opened ends the transfer with message 14.
	        		    if( term.openSaveFile() == false )
	 	        		{
		        			TraceLog.log("ZM-Rec","ZModem: open save file fail!");
 		    				Message  message = handler.obtainMessage(14);
    		                handler.sendMessage(message);
			    	 	    term.zmodemRunning=false;
			    	 	    break;

	 	        		}
					}
				    else
				    {
				    	TraceLog.log("Trace","Not ZFILE packet");
				    }
				}

				TraceLog.log("ZM-Rec","go next state - ZRPOS" );
				term.zmodemState = 9;

	    		// Pauses 300 ms, then calls readAvailable(1000) and posts message 20 before the
	    		// next state runs.
	    		try {
	    			sleep( 300 );
	   			} catch(Exception e) {
	    		}

	    		term.readAvailable(1000);
				Message  message = handler.obtainMessage(20);
			    handler.sendMessage(message);

			    break;
		    }

    	case 9:    /* ZRPOS */
		    {

		    	TraceLog.log("ZM-Rec","state: ZRPOS, send ZRPOS packet..." );

		    	zm_data[0] = 0x2a;	//'*'
		    	zm_data[1] = 0x2a;	//'*'
		    	zm_data[2] = 0x18;	//ZDLE
		    	zm_data[3] = 0x42;	//'B'
		    	zm_data[4] = 0x30;	//'0'
		    	zm_data[5] = 0x39;	//'9'
		    	zm_data[6] = 0x30;	//'0'
		    	zm_data[7] = 0x30;	//'0'
		    	zm_data[8] = 0x30;	//'0'
		    	zm_data[9] = 0x30;	//'0'
		    	zm_data[10] = 0x30;	//'0'
		    	zm_data[11] = 0x30;	//'0'
		    	zm_data[12] = 0x30;	//'0'
		    	zm_data[13] = 0x30;	//'0'
		    	zm_data[14] = 0x61;	//'a'
		    	zm_data[15] = 0x38;	//'8'
		    	zm_data[16] = 0x37;	//'7'
		    	zm_data[17] = 0x63;	//'c'
		    	zm_data[18] = 0x0d;
		    	zm_data[19] = 0x0a;
		    	zm_data[20] = 0x11;

		    	// The frame is sent once; the state moves on at once and a reply is only awaited
		    	// in state 21.
		    	term.sendData( 21, zm_data );
				TraceLog.log("ZM-Rec","go next state - ZDATA " );
				term.zmodemState = 21;

			    break;
		    }
    		case 21:    /* ZDATA_HEADER */
		    {
		    	// The data header must arrive within 10 s and begin with the four bytes checked
		    	// below; otherwise the transfer ends without zm_eof_flag.
		    	if( term.readBytes(10, 0, 10000))
				{
					TraceLog.log("ZM-Rec","ZDATA_HEADER:" );
					for( int i = 0 ; i < 10 ; i++ )
  						TraceLog.log("Trace","["+i+"]:"+ Integer.toHexString(term.dataBuffer[i]) );

        			if(( term.dataBuffer[0] == 0x2a ) &&
        	           ( term.dataBuffer[1] == 0x18 ) &&
        	           ( term.dataBuffer[2] == 0x41 ) &&
        	           ( term.dataBuffer[3] == 0x0a ))
					{
        			    TraceLog.log("ZM-Rec","Get ZDATA header, go next state - ZDATA " );
        			    term.zmodemState = 10;
					}
				    else
				    {
				    	TraceLog.log("ZM-Rec","ZDATA_HEADER - Not ZDATA_HEADER data");

        			    term.zmodemRunning=false;
        			    break;
				    }
				}
				else
				{
					TraceLog.log("ZM-Rec","ZDATA_HEADER - No data");
					term.zmodemRunning=false;
					break;
				}

                break;
		    }    

    		case 10:    /* ZDATA */
		    {
		    	// Every chunk is written to the file and counted, including the one in which the
		    	// end of data is found; a chunk that can't be written ends the transfer unfinished.
		    	count[0] = term.readAvailable( 1000 );
                // count[0] starts as the bytes readAvailable got; zmWaitData returns -1 while the
                // end of data hasn't been found, and any other value once it has.
                int dataCount = term.zmWaitData( count );
                // Decodes the chunk into term.fileDataBuffer and returns how many file bytes it
                // produced, which is the length written next.
                readCount = term.zmDecodeData( count , dataCount );
                try 
                {
                	term.saveFileStream.write(term.fileDataBuffer, 0, readCount);
				} 
                catch (IOException e) 
				{
					e.printStackTrace();
					term.zmodemRunning=false;
					break;
				}
				term.receivedBytes +=readCount ;

                // The end of data moves the machine to 11, where the same answer frame as in state
                // 1 is sent and the state goes on to 8.
                if( -1 != dataCount )
                {
                	TraceLog.log("ZM-Rec","find ZEOF, go next state - ZEOF " );
                	term.zmodemState = 11;
                	zm_eof_flag = true;
                }
                
                break;
		    }

		    case 8:    /* ZFIN */
		    {
				// Waits up to 10 s for 20 bytes and answers with a fixed 20-byte frame without
				// checking what came in; no reply ends the transfer.
				if( term.readBytes( 20 ,0 , 10000))  /*get zfin*/
				{

		    		zm_data[0] = 0x2a;	//'*'
			    	zm_data[1] = 0x2a;	//'*'
			    	zm_data[2] = 0x18;	//ZDLE
			    	zm_data[3] = 0x42;	//'B'
			    	zm_data[4] = 0x30;	//'0'
			    	zm_data[5] = 0x38;	//'8'
			    	zm_data[6] = 0x30;	//'0'
			    	zm_data[7] = 0x30;	//'0'
			    	zm_data[8] = 0x30;	//'0'
			    	zm_data[9] = 0x30;	//'0'
			    	zm_data[10] = 0x30;	//'0'
			    	zm_data[11] = 0x30;	//'0'
			    	zm_data[12] = 0x30;	//'0'
			    	zm_data[13] = 0x30;	//'0'
			    	zm_data[14] = 0x30;	//'0'
			    	zm_data[15] = 0x32;	//'2'
			    	zm_data[16] = 0x32;	//'2'
			    	zm_data[17] = 0x64;	//'d'
			    	zm_data[18] = 0x0d;
			    	zm_data[19] = (byte) 0x8a;

			    	term.sendData( 20, zm_data );
					TraceLog.log("ZM-Rec","ZFIN: go next state - ZOO " );
					term.zmodemState = 20;
				    break;
				}
				else
				{
					TraceLog.log("ZM-Rec","ZFIN: GET ??? - end transfer");
					term.zmodemRunning=false;
					break;
				}
		    }

    		case 20:    /* ZOO */
		    {
				if( term.readBytes(2, 0, 10000))  /*get end of zfin*/
				{

        			// Two 'O' bytes end the transfer at once; any other pair also ends it, but
        			// first logs up to 10 remaining bytes below.
        			if( ( term.dataBuffer[0] == 0x4f) &&
        	    	    ( term.dataBuffer[1] == 0x4f ))
					{
        			    TraceLog.log("ZM-Rec","ZOO: GET OO - transfer complete ");
        			    term.zmodemRunning = false;
        			    break;
					}
        			else
        			{
					    TraceLog.log("ZM-Rec","ZOO: GET ??? - end transfer");
        			}
        			term.zmodemRunning = false;
				}
				else
				{
					TraceLog.log("ZM-Rec","ZOO: No data - end transfer");
					term.zmodemRunning = false;
					break;
				}

        		TraceLog.log("ZM-Rec","Mode:"+term.transferMode+" data 0:["+Integer.toHexString(term.dataBuffer[0])+"] 1:["+Integer.toHexString(term.dataBuffer[1]));

        		// readAvailable is limited to 10 bytes here, and only that many are logged from
        		// term.dataBuffer.
        		int rx_count = 10;
        		int remain_data = term.readAvailable( rx_count );

        		if( remain_data > 0 )
        		{
		            TraceLog.log("ZM-Rec","remain data:"+remain_data );
        		    for( int i = 0 ; i < remain_data ; i++ )
					{
  						TraceLog.log("Trace","["+i+"]:"+Integer.toHexString(term.dataBuffer[i]) );
					}
        		}

				break;
		    }


        	}
        }

        // Finish time and finished flag are set before the result message so the handler can read
        // them.
        term.transferMode = 0;
 	    term.transferFinished = true;
		term.endTime = System.currentTimeMillis();
		// Message 11 if end of data was found; otherwise 12 if transfer is still enabled; and no
		// message at all if it was disabled.
		if( true == zm_eof_flag )
		{
			TraceLog.log("Trace","end 1");
	        Message message = handler.obtainMessage(11);
 	        handler.sendMessage(message);
		}
		else if( term.transferEnabled )
		{
			TraceLog.log("Trace","end 2");
	        Message message = handler.obtainMessage(12);
 	        handler.sendMessage(message);
		}
		
    }
}

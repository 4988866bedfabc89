/*
 * Sends one file to a peer over a serial link using YModem, on its own thread, so the UI thread
 * only learns of progress through Handler messages. run() steps a state machine kept in
 * term.ymodemState: wait for the peer to start, send a 128-byte file-info block, stream 1024-byte
 * data blocks with ack/resend, send EOT, then send an empty end block. All counters, timestamps,
 * the packet buffer and the abort flag live on the shared J2xxHyperTerm object, which run() also
 * uses for I/O. The final state and term.sendActive pick which completion message is posted.
 */
package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

class YModemSender extends Thread {

    /**
     * Shared with the UI side; it supplies the serial I/O, the packet buffer term.dataBuffer, the
     * CRC routine and the progress and result fields this thread updates.
     */
    final J2xxHyperTerm term;
    /**
     * Receives message 1 as a throttled progress tick, and one of 2, 16, 8 or 99 when run() ends.
     */
    Handler handler;
    /**
     * Read from start to end in 1024-byte reads; if null, run() returns at once without posting
     * any message or setting transferFinished.
     */
    FileInputStream fileIn;

    YModemSender(J2xxHyperTerm hyperTerm, Handler handler, FileInputStream fileIn) {
        term = hyperTerm;
        this.handler = handler;
        this.fileIn = fileIn;
        setPriority(Thread.MAX_PRIORITY);
    }

    //************************************************************************
    //* YModemSender::run
    //************************************************************************
    /*
     *  Send file in ymodem procotol
     */
    public void run() {
        // Bytes returned by the last read; 1024 means a full block, 1 to 1023 a final short block,
        // 0 or -1 the end of the file.
        int iReadCnt;
        byte buffer[] = new byte[1024];
        int running;


        if (null == fileIn) {
            return;
        }

        // Cleared to 0 by any state that ends the transfer; the loop also stops when
        // term.sendActive goes false.
        running = 1;


        term.sendByteCount = 0;

        term.resendCount = 0;
        term.startTime = System.currentTimeMillis();
        term.lastDisplayTime = System.currentTimeMillis();

        // The peer drives the first step, so the machine starts by waiting for it rather than
        // sending.
        term.ymodemState = 0;    /* Y_MODEM_WAIT_ASK_SEND_FILE */


        // Block counter for data blocks; state 1 always sends block number 0, so data blocks start
        // at 1.
        int cnt = 0;
        iReadCnt = 0;
        int inChar;


        // The loop ends either when a state clears running or when term.sendActive is cleared
        // from outside, which is how a user abort stops the transfer between steps.
        while (1 == running && term.sendActive) {
            // Progress ticks are posted only once data blocks are being sent (states 3 and up), at
            // most about once every 200 ms.
            if (term.ymodemState >= 3) {
                term.currentTime = System.currentTimeMillis();

                if ((term.currentTime - term.lastDisplayTime) > 200L) {
                    Message message = handler.obtainMessage(1);
                    handler.sendMessage(message);
                    term.lastDisplayTime = term.currentTime;
                }
            }

            switch (term.ymodemState) {
                case 0:    /* Y_MODEM_WAIT_ASK_SEND_FILE: Start */
                    // Waits up to 90 s for the peer's start byte; waitResponse returning 2 is the
                    // only result that goes on, and a timeout or any other reply ends the run.
                    if (2 == term.waitResponse(90000)) {

                        TraceLog.log("Trace", "STATE Y_MODEM_WAIT_ASK_SEND_FILE -> Y_MODEM_SEND_FILE_INFO_PACKET");
                        term.ymodemState = 1;        /* goto */
                    } else {
                        running = 0;        /* break while() loop */
                    }
                    break;

                case 1: {    /* Y_MODEM_SEND_FILE_INFO_PACKET */
                    int i, j;

                    TraceLog.log("Trace", "sFileName:" + term.sendFileName);
                    TraceLog.log("Trace", "iFileSize:" + term.sendFileSize);

                    // Both fields are turned into bytes with the platform default charset; the
                    // size is written as decimal text, so 1500 becomes the four bytes of "1500".
                    byte bFileName[] = term.sendFileName.getBytes();
                    byte bFileSize[] = Integer.toString(term.sendFileSize).getBytes();

                    int FileNameLen = bFileName.length;
                    int FileSizeLen = bFileSize.length;

                    TraceLog.log("Trace", "bFileName:" + bFileName + " len:" + FileNameLen);
                    TraceLog.log("Trace", "bFileSize:" + bFileSize + " len:" + FileSizeLen);

                    // Header of a 128-byte block: start byte 1, block number 0, and its one's
                    // complement 0xff.
                    term.dataBuffer[0] = 1;
                    term.dataBuffer[1] = 0;
                    term.dataBuffer[2] = (byte) 0xff;

                    // Payload starts at index 3: the name, a single zero byte, then the size text;
                    // for "a.txt" of size 1500, indices 3 to 7 hold the name, 8 holds 0 and 9 to
                    // 12 hold "1500".
                    i = 3;
                    j = 0;
                    while (j < FileNameLen) {
                        term.dataBuffer[i] = bFileName[j];
                        i++;
                        j++;
                    }
                    term.dataBuffer[i] = 0;
                    i++;

                    j = 0;
                    while (j < FileSizeLen) {
                        term.dataBuffer[i] = bFileSize[j];
                        i++;
                        j++;
                    }

                    // Zero-fills after the size text; name and size together have to fit in the
                    // payload, because nothing here bounds the copy.
                    while (i < 130) {
                        term.dataBuffer[i] = 0;
                        i++;
                    }

                    // CRC covers only the 128 payload bytes from index 3 and goes in indices 131
                    // and 132, giving a 133-byte packet.
                    byte ret[] = term.calcCrc16(term.dataBuffer, 3, 128);
                    term.dataBuffer[131] = ret[0];
                    term.dataBuffer[132] = ret[1];

                    term.sendData(133, term.dataBuffer);

                    TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_FILE_INFO_PACKET_WAIT_ACK");
                    term.ymodemState = 2;    /*goto */
                    break;
                }

                case 2:    /* Y_MODEM_SEND_FILE_INFO_PACKET_WAIT_ACK */
                    // NAK (3) resends the info block and ACK (1) moves on; any other reply or a 60
                    // s timeout ends the run.
                    inChar = term.waitResponse(60000);
                    /*check fileinfo pkt whether is sent successful!*/
                    if (3 == inChar)    /* NAK */
                    {
                        TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_FILE_INFO_PACKET");
                        term.ymodemState = 1;    /*go back */
                    } else if (1 == inChar)    /* ACK */

                    {
                        // After the ACK the peer must send 2 within 10 s before data flows; if it
                        // doesn't, the info block is sent again rather than giving up.
                        if (2 == term.waitResponse(10000))
                        {
                            TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_FILE_INFO_PACKET");
                            term.ymodemState = 3;
                            break;
                        }

                        TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_FILE_INFO_PACKET");
                        term.ymodemState = 1;
                    } else {
                        running = 0;    /*break while() loop*/
                    }

                    break;

                case 3: {    /* Y_MODEM_START_SEND_FILE */

                    // Incremented before use, so the first data block is 1; block 256 wraps to 0
                    // through cnt % 256.
                    cnt++;

                    term.dataBuffer[0] = 2;

                    // Byte 2 is the complement of the block number, so block 1 is sent as 1 then
                    // 0xfe.
                    term.dataBuffer[1] = (byte) (cnt % 256);
                    term.dataBuffer[2] = (byte) (~(term.dataBuffer[1]));

                    try {
                        // An IOException ends the transfer as a failure; the block is not sent.
                        iReadCnt = fileIn.read(buffer, 0, 1024);
                    } catch (IOException e) {
                        e.printStackTrace();
                        running = 0;    /* break while() loop */
                        break;
                    }

                    // Only bytes read from the file are counted, so the 0x1A padding of the last
                    // block isn't part of sendByteCount.
                    if (iReadCnt > 0) {
                        term.sendByteCount += iReadCnt;
                    }

                    TraceLog.log("YM-Send", "sendByteCount:" + term.sendByteCount + " readcount:" + iReadCnt);

                    term.currentTime = System.currentTimeMillis();
                    // Also ticks progress here, since a block's send and ack wait can take a long
                    // time relative to the 200 ms interval.
                    if ((term.currentTime - term.lastDisplayTime) >= 200L) {
                        Message message = handler.obtainMessage(1);
                        handler.sendMessage(message);
                        term.lastDisplayTime = term.currentTime;
                    }

                    // Full block: start byte 2, 1024 payload bytes at indices 3 to 1026, CRC of
                    // those bytes at 1027 and 1028, 1029 bytes in all.
                    if (1024 == iReadCnt)    /*1024 byte per kunk*/ {

                        for (int m = 0; m < 1024; m++)    /*loop 1024 times and read 1024 char from buffer*/ {
                            term.dataBuffer[m + 3] = buffer[m];
                        }

                        byte ret[] = term.calcCrc16(term.dataBuffer, 3, 1024);
                        term.dataBuffer[1027] = ret[0];
                        term.dataBuffer[1028] = ret[1];

                        term.sendData(1029, term.dataBuffer);
                        TraceLog.log("Trace", "STATE -> Y_MODEM_START_SEND_FILE_WAIT_ACK");
                        term.ymodemState = 4;
                        break;
                    }
                    // Short final block: with 300 bytes read, indices 3 to 302 hold data and 303
                    // to 1026 hold 724 bytes of 0x1A, so the block still has 1024 payload bytes
                    // and the same CRC layout.
                    if (iReadCnt > 0) {

                        TraceLog.log("YM-Send", "ACK - readcount > 0");
                        for (int m = 0; m < iReadCnt; m++) {
                            term.dataBuffer[m + 3] = buffer[m];
                        }

                        /* pad the rest of the block with 0x1A */
                        for (int m = 0; m < (1024 - iReadCnt); m++) {
                            term.dataBuffer[3 + iReadCnt + m] = 0x1A;
                        }

                        byte ret[] = term.calcCrc16(term.dataBuffer, 3, 1024);
                        term.dataBuffer[1027] = ret[0];
                        term.dataBuffer[1028] = ret[1];

                        term.sendData(1029, term.dataBuffer);
                        TraceLog.log("Trace", "STATE -> Y_MODEM_START_SEND_FILE_WAIT_ACK");
                        term.ymodemState = 4;
                        break;
                    } else if (iReadCnt == 0 || iReadCnt == (-1)) {
                        TraceLog.log("YM-Send", "ACK - readcount = 0, -1, no data, send EOT");
                        TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_EOT_PACKET");
                        term.ymodemState = 6;
                        break;
                    }
                    break;
                }

                case 4:    /* Y_MODEM_START_SEND_FILE_WAIT_ACK */
                    // NAK counts a resend and goes to state 5; ACK reads the next block; a timeout
                    // after 60 s or any other reply stops the run with ymodemState still 4, which
                    // chooses message 8 at the end.
                    inChar = term.waitResponse(60000);

                    if (3 == inChar)    /*check nak*/ {
                        TraceLog.log("Trace", "nak resend pkt STATE -> Y_MODEM_START_SEND_FILE_RESEND");
                        term.resendCount++;
                        term.ymodemState = 5;
                    } else if (1 == inChar)    /*check ack*/ {
                        TraceLog.log("Trace", "ok send next pkt STATE -> Y_MODEM_START_SEND_FILE");
                        term.ymodemState = 3;
                    } else {
                        TraceLog.log("Trace", "no response, stop transfer");
                        running = 0;
                    }
                    break;

                case 5:    /* Y_MODEM_START_SEND_FILE_RESEND */
                    // Resends the 1029 bytes state 3 left in term.dataBuffer, so that buffer has
                    // to keep the last block until its ACK arrives.
                    term.sendData(1029, term.dataBuffer);
                    TraceLog.log("Trace", "STATE -> Y_MODEM_START_SEND_FILE_WAIT_ACK");

                    term.ymodemState = 4;
                    break;

                // EOT is one byte, 4, with no framing or CRC.
                case 6:    /* Y_MODEM_SEND_EOT_PACKET */
                    //send EOT
                    term.sendByte((byte) 4);
                    TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_EOT_PACKET_WAIT_ACT");
                    term.ymodemState = 7;
                    break;

                case 7:    /* Y_MODEM_SEND_EOT_PACKET_WAIT_ACT */
                    // NAK sends EOT again; ACK moves to the end block; anything else or 10 s
                    // without a reply ends the run without the end block.
                    inChar = term.waitResponse(10000);

                    if (inChar == 3) {
                        TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_EOT_PACKET");
                        term.ymodemState = 6;
                    } else if (inChar == 1)
                    {
                        // Waits up to 10 s for another 2 after the EOT ACK, but goes to the end
                        // block whether or not it comes.
                        if (2 == term.waitResponse(10000))
                        {
                            TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_LAST_END_PACKET");
                        }
                        term.ymodemState = 8;
                    } else {
                        TraceLog.log("Trace", "Send EOT pkt but no ack, STATE -> Y_MODEM_SEND_FILE_DONE");
                        running = 0;        /* break while() loop */
                    }
                    break;

                case 8: {    /* Y_MODEM_SEND_LAST_END_PACKET */
                    int i;

                    // End block is a 128-byte block number 0 whose payload is all zeros, framed
                    // and checked like the info block.
                    term.dataBuffer[0] = 1;
                    term.dataBuffer[1] = 0x00;
                    term.dataBuffer[2] = (byte) 0xff;

                    for (i = 0; i < 128; i++) {
                        term.dataBuffer[i + 3] = 0x00;
                    }

                    byte ret[] = term.calcCrc16(term.dataBuffer, 3, 128);
                    term.dataBuffer[131] = ret[0];
                    term.dataBuffer[132] = ret[1];

                    term.sendData(133, term.dataBuffer);

                    TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_LAST_END_PACKET_WAIT_ACK");
                    term.ymodemState = 9;
                    break;
                }

                case 9:    /* Y_MODEM_SEND_LAST_END_PACKET_WAIT_ACK */
                    // Only NAK sends the end block again; an ACK, another reply or a 40 s timeout
                    // all go to state 10, so a missing final ACK still counts as success.
                    inChar = term.waitResponse(40000);

                    if (inChar == 3) {
                        TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_LAST_END_PACKET");
                        term.ymodemState = 8;
                    } else if (inChar == 1) {
                        TraceLog.log("Trace", "STATE -> Y_MODEM_SEND_FILE_DONE");
                        term.ymodemState = 10;
                    } else {
                        TraceLog.log("Trace", "Send end pkt but no ack, STATE -> Y_MODEM_SEND_FILE_DONE");
                        term.ymodemState = 10;
                    }
                    break;
                case 10:    /* Y_MODEM_SEND_FILE_DONE */
                    running = 0;    /*break while() loop*/
                    break;

                default:
                    TraceLog.log("Trace", "YModem NG CASE!!");
                    running = 0;
                    break;
            }
        }    //*** end of while().

        TraceLog.log("Trace", "ymodemState:" + term.ymodemState);

        // Transfer state is reset before the result message so the handler already sees the
        // transfer as finished.
        term.transferMode = 0;
        term.transferFinished = true;


        // Order of checks matters: success (state 10) first, then an abort through sendActive,
        // then a stop while waiting for a data block ACK, and 99 for any other stop.
        if (10 == term.ymodemState)    /*running = 0 and ymodemState = 10*/ {
            term.endTime = System.currentTimeMillis();
            Message message = handler.obtainMessage(2);
            handler.sendMessage(message);
        } else if (term.sendActive == false) {
            Message message = handler.obtainMessage(16);
            handler.sendMessage(message);
        } else if (term.ymodemState == 4)    /*running = 0 and ymodemState = 4*/ {
            Message message = handler.obtainMessage(8);
            handler.sendMessage(message);
        } else    /*running = 0 */ {
            Message message = handler.obtainMessage(99);
            handler.sendMessage(message);
        }

    }
}

package com.ftdi.j2xx.hyperterm;

import android.os.Handler;

/**
 * loop to read the usb port. Read data is put into the ring buffer of the main program, or into
 * the modem data buffer while an xmodem send is running.
 */
class UsbReadThread extends Thread {
    final J2xxHyperTerm hyperTerm;
    final int bufferSize;
    Handler handler;

    UsbReadThread(J2xxHyperTerm hyperTerm, Handler handler)
    {
        this.hyperTerm = hyperTerm;
        // Size of one read; any larger amount reported by the device is capped to this per pass.
        bufferSize = 8192;
        this.handler = handler;
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run()
    {
        int readSize = 0;
        byte usbdata[] = new byte[bufferSize];
        int ii = 0;
        // write position in the ring buffer
        int writeIndex = 0;

        hyperTerm.readThreadRunning = true;
        while (hyperTerm.readThreadRunning) {
            // Wait on sleep for internal buffer(data) empty for 10 ms
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TraceLog.log("Trace", "iTotalBytes:" + hyperTerm.totalBytes);
            // Wait on sleep for internal buffer(Queue) not full, one block remaining
            while (hyperTerm.totalBytes > 57343) {
                // Wait for 50ms
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Amount of data the device reports as ready; zero or less skips the read this pass.
            readSize = hyperTerm.device.available();
            // Read data from usb port
            if (readSize > 0) {
                // check if transfer mode process receiving the data... if so, don't print out
                if (readSize > bufferSize)
                    readSize = bufferSize;

                hyperTerm.device.read(usbdata, readSize);
                // xmodem send modes
                if ((2 == hyperTerm.transferMode)
                        || (4 == hyperTerm.transferMode)
                        || (6 == hyperTerm.transferMode)) {
                    // Xmodem send process receives data...
                    for (ii = 0; ii < readSize; ii++) {
                        // Each read overwrites the modem buffer from index 0, so only the first
                        // byte of the latest read decides the response below.
                        hyperTerm.modemDataBuffer[ii] = usbdata[ii];
                        TraceLog.log("XM-Send", "RT usbdata[" + ii + "]:(" + usbdata[ii] + ")");
                    }
                    // flag the response of the receiver
                    if (21 == hyperTerm.modemDataBuffer[0]) {
                        TraceLog.log("XM-Send", "get response - NAK");
                        hyperTerm.nakReceived = true;
                    } else if (6 == hyperTerm.modemDataBuffer[0]) {
                        TraceLog.log("XM-Send", "get response - ACK");
                        hyperTerm.ackReceived = true;
                    } else if (67 == hyperTerm.modemDataBuffer[0]) {
                        TraceLog.log("XM-Send", "get response - CHAR_C");
                        hyperTerm.cReceived = true;
                    }
                    if (71 == hyperTerm.modemDataBuffer[0]) {
                        TraceLog.log("XM-Send", "get response - CHAR_G");
                        hyperTerm.charGReceived = true;
                    }
                } else {
                    // record the bytes transferred for the throughput record
                    hyperTerm.totalReceivedBytes += readSize;

                    for (ii = 0; ii < readSize; ii++) {
                        hyperTerm.readDataBuffer[writeIndex] = usbdata[ii];

                        writeIndex++;
                        // The ring holds 65536 bytes; for example index 65535 plus one wraps to 0.
                        writeIndex %= 65536;
                    }
                    // Unread count with wrap: readIndex 65000 and writeIndex 100 give 65536 -
                    // 65000 + 100 = 636. Counted under the term's lock, which readData takes too.
                    synchronized (hyperTerm) {
                    if (writeIndex < hyperTerm.readIndex)
                        hyperTerm.totalBytes = 65536 - hyperTerm.readIndex + writeIndex;
                    else
                        hyperTerm.totalBytes = writeIndex - hyperTerm.readIndex;

                    // modem receive modes also count the received bytes
                    if ((1 == hyperTerm.transferMode)
                            || (3 == hyperTerm.transferMode)
                            || (5 == hyperTerm.transferMode)
                            || (7 == hyperTerm.transferMode)
                            || (9 == hyperTerm.transferMode)
                            || (10 == hyperTerm.transferMode)) {
                        // Receive modes count the new bytes here; the receive thread waits on this
                        // count reaching a packet size.
                        hyperTerm.modemReceiveDataBytes[0] += readSize;

                        TraceLog.log("Trace", "modemReceiveDataBytes:" + hyperTerm.modemReceiveDataBytes[0]);
                    }
                    }
                }
            }
        }
        TraceLog.log("Trace", "read thread terminate...");
    }
}

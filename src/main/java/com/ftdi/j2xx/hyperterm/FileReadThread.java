package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

/*
 * reads the input stream in blocks of 64 bytes, hands each block to the main program and signals
 * the progress and the end to the main thread.
 */
class FileReadThread extends Thread {
    final J2xxHyperTerm hyperTerm;
    Handler handler;
    FileInputStream inputStream;

    FileReadThread(J2xxHyperTerm hyperTerm, Handler handler, FileInputStream inputStream)
    {
        this.hyperTerm = hyperTerm;
        this.handler = handler;
        this.inputStream = inputStream;
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run()
    {
        int readCount;
        byte usbdata[] = new byte[64];

        Message msg;

        hyperTerm.sendByteCount = 0;
        // Get initial start time
        hyperTerm.startTime = System.currentTimeMillis();

        if (null != inputStream) {
            hyperTerm.lastUpdateTime = System.currentTimeMillis();

            try {
                // A failed first read is treated as zero bytes, which ends the transfer at once
                // with the finish message.
                readCount = inputStream.read(usbdata, 0, usbdata.length);
            } catch (IOException e) {
                e.printStackTrace();
                readCount = 0;
            }

            do {
                // end of the stream: finished
                if (readCount < 1) {
                    hyperTerm.endTime = System.currentTimeMillis();
                    msg = handler.obtainMessage(2);
                    handler.sendMessage(msg);
                    return;
                }
                // Each block is sent before the next read, so a block is never lost when the loop
                // stops early.
                hyperTerm.writeData(readCount, usbdata);
                hyperTerm.sendByteCount += readCount;

                try {
                    // An IOException is treated as zero bytes, as for the first read, so no block
                    // is written again.
                    readCount = inputStream.read(usbdata, 0, usbdata.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    readCount = 0;
                }

                // define a data transfer update period for Entire data rate(Goodput + bad data)
                hyperTerm.currentTime = System.currentTimeMillis();
                // Progress message 1 is sent at most every 200 ms.
                if ((hyperTerm.currentTime - hyperTerm.lastUpdateTime) >= 200L) {
                    msg = handler.obtainMessage(1);
                    handler.sendMessage(msg);
                    hyperTerm.lastUpdateTime = hyperTerm.currentTime;
                }
            } while (hyperTerm.sendActive != false);

            // stopped before the end of the stream
            msg = handler.obtainMessage(16);
            handler.sendMessage(msg);
        }

        hyperTerm.endTime = System.currentTimeMillis();
        msg = handler.obtainMessage(2);
        handler.sendMessage(msg);
    }
}

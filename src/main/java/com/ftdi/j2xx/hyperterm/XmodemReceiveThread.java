package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

/**
 * receives xmodem packets, has the main program check each one and answers with ACK or NAK. if
 * there is no data for some time, the answer is sent again; the transfer stops after too many bad
 * packets or 60 sec without data.
 */
class XmodemReceiveThread extends Thread {
    final J2xxHyperTerm hyperTerm;
    Handler handler;

    XmodemReceiveThread(J2xxHyperTerm hyperTerm, Handler handler)
    {
        this.hyperTerm = hyperTerm;
        this.handler = handler;
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run()
    {
        int noDataCount = 0;
        // Starts as NAK (21), so the first resend asks the sender to begin; it becomes ACK (6)
        // after a good packet.
        int ackData = 21;
        int errorCount = 0;
        int xmodemPacketSize = 0;
        int xmodemNoData = 0;
        boolean noAction = false;
        boolean noData = false;
        long lastProgressTime = 0;
        Message msg;
        hyperTerm.packetErrorCount = 0;

        switch (hyperTerm.transferMode) {
            case 1:
                // Packet sizes by mode: 132 for checksum, 133 for CRC, 1029 for 1 KiB blocks; any
                // other mode exits at once.
                xmodemPacketSize = 132;
                break;
            case 3:
                xmodemPacketSize = 133;
                break;
            case 5:
                xmodemPacketSize = 1029;
                break;
            default:
                noAction = true;
                break;
        }

        if (noAction)
            return;
        TraceLog.log("Trace", "xmodemPacketSize:" + xmodemPacketSize);
        // catch period of time no data, resend NAK or ACK, multiple time sending ACK to
        // end xmodem.
        hyperTerm.xmodemReceiving = true;
        while (hyperTerm.xmodemReceiving) {
            TraceLog.log("XM-Rec", "xmodemPacketSize:" + xmodemPacketSize + " iTotalBytes:"
                    + hyperTerm.totalBytes);
            noDataCount = 0;
            // Progress is compared every 10 ticks of 10 ms, starting after tick 20; tick 10 takes
            // the first snapshot.
            int noDataCheckPoint = 20;
            int nTotalBytesBeforeWait = 0;
            // wait in steps of 10 ms until a whole packet is in
            while (hyperTerm.modemReceiveDataBytes[0] < xmodemPacketSize) {
                noDataCount++;
                // Wait some time
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An EOT (4) at the front or a cancelled transfer ends the wait even without a
                // full packet.
                if (4 == hyperTerm.getFirstByte() || !hyperTerm.transferEnabled)
                    break;

                if (10 == noDataCount) {
                    // First to use the temporary variable to record the read count
                    nTotalBytesBeforeWait = hyperTerm.modemReceiveDataBytes[0];
                } else if (noDataCount > noDataCheckPoint) {
                    // if received data are the same in two period
                    noDataCheckPoint = noDataCheckPoint + 10;
                    // No new bytes since the last snapshot means the line went quiet for that
                    // period.
                    if (nTotalBytesBeforeWait == hyperTerm.modemReceiveDataBytes[0]) {
                        if (hyperTerm.dataReceiving) {
                            if (xmodemNoData == 0) {
                                if (hyperTerm.modemReceiveDataBytes[0] == 0) {
                                    // if nothing has come yet, resend the NAK/ACK
                                    TraceLog.log("XM-Rec", "Resend ackData:" + ackData);
                                    hyperTerm.sendByte((byte) ackData);
                                } else {
                                    // if there are data there, wait for more data.
                                    xmodemNoData = 1;
                                }
                            } else if (1 == xmodemNoData) {
                                // second period
                                xmodemNoData = 2;
                                TraceLog.log("XM-Rec", "A period of time no data...1");
                            } else if (2 == xmodemNoData) {
                                // third period
                                xmodemNoData = 3;
                                TraceLog.log("XM-Rec", "A period of time no data...2");
                            } else if (3 == xmodemNoData) {
                                // timeout thrice, assume packet procssing failed, drop it, send
                                // NAK
                                TraceLog.log("XM-Rec", "A period of time no data...3");
                                TraceLog.log("XM-Rec", "modemReceiveDataBytes[0]:"
                                        + hyperTerm.modemReceiveDataBytes[0] + " iTotalBytes:" + hyperTerm.totalBytes
                                        + " Set data buffer to 0");
                                // After three quiet periods the partial packet is read out and
                                // dropped so the next one starts at a packet boundary.
                                hyperTerm.readData(hyperTerm.totalBytes, hyperTerm.modemDataBuffer);

                                // simply throw them away
                                hyperTerm.totalBytes = 0;
                                hyperTerm.modemReceiveDataBytes[0] = 0;

                                TraceLog.log("XM-Rec", "NG case, Send NAK");
                                hyperTerm.sendByte((byte) 21);
                            }
                        }
                    }
                    // More new data, reset for another round
                    else {
                        // 1st data receiving when have data... will send update msg to screen
                        // first data receiving msg
                        if (!hyperTerm.dataReceiving) {
                            TraceLog.log("XM-Rec", "1 data receiving...");
                            hyperTerm.dataReceiving = true;
                            msg = handler.obtainMessage(9);
                            handler.sendMessage(msg);
                        } else {
                            xmodemNoData = 1;
                            nTotalBytesBeforeWait = hyperTerm.modemReceiveDataBytes[0];
                        }
                    }
                }
                // more than 60 sec no incoming data, set flag to quit recording
                if (noDataCount > 6000) {
                    TraceLog.log("XM-Rec", "no incoming data over 60 sec, stop");
                    noData = true;
                    break;
                }
            }

            // transfer stopped
            if (!hyperTerm.transferEnabled) {
                msg = handler.obtainMessage(19);
                handler.sendMessage(msg);
                hyperTerm.transferMode = 0;
                hyperTerm.modemStopped = true;
                hyperTerm.xmodemReceiving = false;
            }
            // xmodem timeout as no data any more within the 1 min
            else if (noData) {
                TraceLog.log("XM-Rec", "XM no incoming packet for a period of time");
                msg = handler.obtainMessage(12);
                handler.sendMessage(msg);
                hyperTerm.transferMode = 0;
                hyperTerm.modemStopped = true;
                hyperTerm.xmodemReceiving = false;
            } else {
                // xmodem EOT logical
                if (4 == hyperTerm.getFirstByte()) {
                    /* Finished off */
                    TraceLog.log("XM-Rec", "EOT send ack*3");
                    // Consumes only the EOT byte.
                    hyperTerm.readData(1, hyperTerm.modemDataBuffer);
                    hyperTerm.endTime = System.currentTimeMillis();

                    // Send three <ACK> for EOT
                    for (int k = 0; k < 3; k++)
                        hyperTerm.sendByte((byte) 6);

                    // Post a msg to notify the XM rec is already finished
                    msg = handler.obtainMessage(11);
                    handler.sendMessage(msg);
                    hyperTerm.transferMode = 0;
                    hyperTerm.modemStopped = true;
                    hyperTerm.xmodemReceiving = false;
                } else {
                    // Takes exactly one packet's worth from the buffer before checking it.
                    if (hyperTerm.readData(xmodemPacketSize, hyperTerm.modemDataBuffer) != 0) {
                        TraceLog.log("XM-Rec", "XMRead - status error");
                    }
                    TraceLog.log("XM-Rec", "Mode:" + hyperTerm.transferMode + " data 0:["
                            + Integer.toHexString(hyperTerm.modemDataBuffer[0]) + "] 1:["
                            + Integer.toHexString(hyperTerm.modemDataBuffer[1]) + "] 2:["
                            + Integer.toHexString(hyperTerm.modemDataBuffer[2]) + "]");

                    // Checked before packetStarted is read, so the first good packet does not yet
                    // trigger a progress message.
                    boolean packetOk = hyperTerm.checkPacket();

                    if (hyperTerm.packetStarted) {
                        // define a data transfer update time for Entire data rate(Goodput + bad
                        // data)
                        long curTime = System.currentTimeMillis();

                        // Progress message 10 is sent at most every 200 ms.
                        if ((curTime - lastProgressTime) >= 200L) {
                            msg = handler.obtainMessage(10);
                            handler.sendMessage(msg);
                            lastProgressTime = curTime;
                        }
                    }

                    if (packetOk) {
                        TraceLog.log("XM-Rec", " x rec packet OK pkt:" + hyperTerm.packetNumber);
                        errorCount = 0;
                        // The expected packet number only advances on a good packet, so a resent
                        // packet is checked against the same number.
                        hyperTerm.packetNumber++;
                        ackData = 6;
                        if (!hyperTerm.packetStarted) {
                            // Get current time
                            lastProgressTime = System.currentTimeMillis();

                            hyperTerm.startTime = System.currentTimeMillis();
                            // set packet protocol start flag
                            hyperTerm.packetStarted = true;
                            hyperTerm.dataReceiving = true;
                        }
                    } else {
                        TraceLog.log("XM-Rec", " x rec packet NG:" + hyperTerm.packetNumber
                                + " xmodemErrorCount:" + errorCount);
                        hyperTerm.packetErrorCount++;
                        errorCount++;
                        // more than 10 bad packets in a row, stop the transfer
                        if (errorCount > 10) {
                            TraceLog.log("XM-Rec", "Get NAK too many times, stop transfer");
                            msg = handler.obtainMessage(12);
                            handler.sendMessage(msg);
                            hyperTerm.transferMode = 0;
                            hyperTerm.modemStopped = true;
                            hyperTerm.xmodemReceiving = false;
                            // Skips the NAK; the loop then exits because xmodemReceiving is false.
                            continue;
                        }
                        ackData = 21;
                    }
                    // send NAK or ACK
                    hyperTerm.sendByte((byte) ackData);
                }
            }
        }
    }
}

package com.ftdi.j2xx.hyperterm;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends one file by ZMODEM as a state machine on term.zmodemState: ZRQINIT, ZFILE with the file
 * info, ZDATA with ZDLE-escaped data subpackets, ZEOF, ZFIN and "OO". The receiver's hex headers
 * are read through term.readBytes, as ZModemReceiver reads.
 */
class ZModemSender extends Thread {

    final J2xxHyperTerm term;
    Handler handler;
    FileInputStream fileIn;
    // one escaped frame: every byte may double, plus the end, the CRC and a header
    byte frame[] = new byte[2 * 1024 + 32];
    int frameLength;
    int headerPosition;

    ZModemSender(J2xxHyperTerm hyperTerm, Handler handler, FileInputStream fileIn) {
        term = hyperTerm;
        this.handler = handler;
        this.fileIn = fileIn;
        setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
        int iReadCnt = 0;
        byte buffer[] = new byte[1024];
        int running;
        int tries = 0;
        int type;

        if (null == fileIn) {
            return;
        }

        running = 1;
        term.sendByteCount = 0;
        term.startTime = System.currentTimeMillis();
        term.lastDisplayTime = System.currentTimeMillis();
        term.zmodemState = 0;    /* ZRQINIT */

        while (1 == running && term.sendActive) {
            if (term.zmodemState == 3) {
                term.currentTime = System.currentTimeMillis();

                if ((term.currentTime - term.lastDisplayTime) > 200L) {
                    Message message = handler.obtainMessage(1);
                    handler.sendMessage(message);
                    term.lastDisplayTime = term.currentTime;
                }
            }

            switch (term.zmodemState) {
                case 0:    /* ZRQINIT: ask the receiver for its ZRINIT */
                    term.sendData(3, new byte[]{0x72, 0x7a, 0x0d});    // "rz\r"
                    sendHexHeader(0, 0);
                    if (1 == readHeader(10000)) {
                        TraceLog.log("ZM-Send", "get ZRINIT, go next state - ZFILE");
                        term.zmodemState = 1;
                    } else if (++tries >= 3) {
                        running = 0;
                    }
                    break;

                case 1: {    /* ZFILE: header with ZCBIN, then name and size ended by ZCRCW */
                    byte info[] = (term.sendFileName + "\0" + term.sendFileSize + "\0").getBytes();

                    frameLength = 0;
                    putBinaryHeader(4, new byte[]{0, 0, 0, 1});
                    putSubpacket(info, info.length, 0x6b);    // ZCRCW
                    frame[frameLength++] = 0x11;    // XON
                    term.sendData(frameLength, frame);
                    term.zmodemState = 2;
                    break;
                }

                case 2:    /* ZFILE_WAIT_ZRPOS */
                    type = readHeader(10000);
                    if (9 == type && 0 == headerPosition) {
                        TraceLog.log("ZM-Send", "get ZRPOS, go next state - ZDATA");
                        frameLength = 0;
                        putBinaryHeader(10, new byte[]{0, 0, 0, 0});
                        term.sendData(frameLength, frame);
                        term.zmodemState = 3;
                    } else if (1 != type) {    /* a ZRINIT that answers a late ZRQINIT is passed over */
                        running = 0;
                    }
                    break;

                case 3:    /* ZDATA: one subpacket a pass, ZCRCG; an empty ZCRCE ends the frame */
                    try {
                        iReadCnt = fileIn.read(buffer, 0, 1024);
                    } catch (IOException e) {
                        e.printStackTrace();
                        running = 0;    /* a failure, not the end of the file */
                        break;
                    }

                    frameLength = 0;
                    if (iReadCnt > 0) {
                        putSubpacket(buffer, iReadCnt, 0x69);    // ZCRCG
                        term.sendByteCount += iReadCnt;
                    } else {
                        putSubpacket(buffer, 0, 0x68);    // ZCRCE
                        term.zmodemState = 4;
                    }
                    term.sendData(frameLength, frame);
                    break;

                case 4: {    /* ZEOF with the file size */
                    int size = term.sendByteCount;

                    frameLength = 0;
                    putBinaryHeader(11, new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
                    term.sendData(frameLength, frame);
                    term.zmodemState = 5;
                    break;
                }

                case 5:    /* ZEOF_WAIT_ZRINIT */
                    if (1 == readHeader(30000)) {
                        term.zmodemState = 6;
                    } else {
                        running = 0;
                    }
                    break;

                case 6:    /* ZFIN */
                    sendHexHeader(8, 0);
                    term.zmodemState = 7;
                    break;

                case 7:    /* ZFIN_WAIT_ZFIN: over and out; the file is in whether or not it comes */
                    if (8 == readHeader(10000)) {
                        term.sendData(2, new byte[]{0x4f, 0x4f});    // "OO"
                    }
                    term.zmodemState = 8;
                    break;

                case 8:    /* DONE */
                default:
                    running = 0;
                    break;
            }
        }

        TraceLog.log("Trace", "zmodemState:" + term.zmodemState);

        term.transferMode = 0;
        term.transferFinished = true;

        if (8 == term.zmodemState) {
            term.endTime = System.currentTimeMillis();
            Message message = handler.obtainMessage(2);
            handler.sendMessage(message);
        } else if (term.sendActive == false) {
            Message message = handler.obtainMessage(16);
            handler.sendMessage(message);
        } else {
            Message message = handler.obtainMessage(8);
            handler.sendMessage(message);
        }
    }

    /** Waits for the receiver's next hex header; its type, or -1. Sets headerPosition. */
    int readHeader(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;

        while (System.currentTimeMillis() < end) {
            if (!term.readBytes(1, 2, (int) (end - System.currentTimeMillis())))
                return -1;
            if (0x18 != term.dataBuffer[2] || !term.readBytes(1, 3, 1000) || 0x42 != term.dataBuffer[3])
                continue;
            term.dataBuffer[0] = 0x2a;
            term.dataBuffer[1] = 0x2a;
            if (!term.readBytes(14, 4, 1000) || term.parseZModemHeader() <= 0)
                continue;

            headerPosition = 0;
            for (int i = 3; i >= 0; i--)
                headerPosition = (headerPosition << 8) | hex(6 + 2 * i);
            return hex(4);
        }
        return -1;
    }

    int hex(int at) {
        return Character.digit(term.dataBuffer[at], 16) * 16 + Character.digit(term.dataBuffer[at + 1], 16);
    }

    /** "**", ZDLE, 'B', type and four bytes (position, low byte first) and CRC in hex, CR, LF. */
    void sendHexHeader(int type, int position) {
        byte h[] = {(byte) type, (byte) position, (byte) (position >> 8), (byte) (position >> 16), (byte) (position >> 24)};
        byte crc[] = term.calcCrc16(h, 0, 5);
        String s = String.format("**\u0018B%02x%02x%02x%02x%02x%02x%02x\r", h[0], h[1], h[2], h[3], h[4], crc[0], crc[1]);
        byte out[] = new byte[s.length() + 2];

        System.arraycopy(s.getBytes(), 0, out, 0, s.length());
        out[s.length()] = (byte) 0x8a;
        out[s.length() + 1] = 0x11;    // XON
        term.sendData((8 == type) ? out.length - 1 : out.length, out);
    }

    /** ZPAD, ZDLE, 'A', then type, four flag bytes and CRC, escaped. */
    void putBinaryHeader(int type, byte flags[]) {
        byte h[] = {(byte) type, flags[0], flags[1], flags[2], flags[3]};
        byte crc[] = term.calcCrc16(h, 0, 5);

        frame[frameLength++] = 0x2a;
        frame[frameLength++] = 0x18;
        frame[frameLength++] = 0x41;
        for (byte b : h)
            putEscaped(b);
        putEscaped(crc[0]);
        putEscaped(crc[1]);
    }

    /** Escaped data, ZDLE and the end byte, then the CRC of both, escaped. */
    void putSubpacket(byte data[], int length, int end) {
        int crc = J2xxHyperTerm.crc16(0, data, 0, length);

        for (int i = 0; i < length; i++)
            putEscaped(data[i]);
        frame[frameLength++] = 0x18;
        frame[frameLength++] = (byte) end;
        crc = J2xxHyperTerm.crc16(crc, new byte[]{(byte) end}, 0, 1);
        putEscaped((byte) (crc >> 8));
        putEscaped((byte) crc);
    }

    /** ZDLE, 0x10, 0x11, 0x13 and their high-bit forms go as ZDLE and the byte xor 0x40. */
    void putEscaped(byte b) {
        int c = b & 0x7f;

        if (0x18 == b || 0x10 == c || 0x11 == c || 0x13 == c) {
            frame[frameLength++] = 0x18;
            frame[frameLength++] = (byte) (b ^ 0x40);
        } else {
            frame[frameLength++] = b;
        }
    }
}

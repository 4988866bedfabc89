package com.ftdi.j2xx.hyperterm;

/**
 * when an xmodem transfer starts, a timer to detect the time out of the 1st NAK char. Every one sec
 * still can't receive anything, resend NAK until time out.
 */
class XmodemNakThread extends Thread {
    final J2xxHyperTerm hyperTerm;

    XmodemNakThread(J2xxHyperTerm hyperTerm)
    {
        this.hyperTerm = hyperTerm;
    }

    @Override
    public void run()
    {
        int seconds = 0;
        TraceLog.log("XM-Rec", "xmodem nak thread run");
        // if modemReceiveDataBytes == 0, resend NAK, period defined in 1 sec
        while ((0 == hyperTerm.modemReceiveDataBytes[0]) && (0 == hyperTerm.totalReceivedBytes)) {
            seconds++;
            // Wait for one sec
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Leaves when the receive thread has stopped, without sending another NAK.
            if (false == hyperTerm.xmodemReceiving)
                break;

            // if nothing received, resend NAK
            if ((0 == hyperTerm.modemReceiveDataBytes[0]) && (0 == hyperTerm.totalReceivedBytes)) {
                TraceLog.log("XM-Rec", "x rec checksum - no packet in, send NAK again");
                hyperTerm.sendByte((byte) 21);
            }
            // timeout 1 min
            if (0x3C == seconds) // 60 * 1 sec
                break;
        }
    }
}

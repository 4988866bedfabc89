package com.ftdi.j2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the USB-serial library and its adapter, which can't be had here. The serial line is
 * a TCP connection to the far end named by the system property "j2xx.device" (host:port); with no
 * setting, or nobody listening there, no device is attached. The line settings are only kept.
 */
public class UsbSerialPort {
    public static final String ADDRESS_PROPERTY = "j2xx.device";

    private static UsbSerialPort attached;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public int baudRate;
    public byte dataBits, stopBits, parity, flowControl;

    private UsbSerialPort(Socket socket) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** Looks for the device: connects to the far end once; returns how many devices are attached. */
    public static synchronized int createDeviceList() {
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (attached == null && address != null && address.lastIndexOf(':') > 0) {
            int colon = address.lastIndexOf(':');
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 2000);
                s.setTcpNoDelay(true);
                attached = new UsbSerialPort(s);
            } catch (IOException | NumberFormatException e) {
                attached = null;
            }
        }
        return attached == null ? 0 : 1;
    }

    /** Opens the device found by createDeviceList, or null. */
    public static synchronized UsbSerialPort openDevice() {
        UsbSerialPort device = attached;
        attached = null;
        return device;
    }

    public void setConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flowControl = flowControl;
    }

    /** Writes length bytes of data; returns the count written, or -1 when the line is gone. */
    public int write(byte[] data, int length) {
        try {
            out.write(data, 0, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Number of received bytes waiting to be read. */
    public int available() {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads length received bytes into data; returns the count read. */
    public int read(byte[] data, int length) {
        int count = 0;
        try {
            while (count < length) {
                int n = in.read(data, count, length - count);
                if (n < 0)
                    break;
                count += n;
            }
        } catch (IOException e) {
            // the line is gone: what was read stands
        }
        return count;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

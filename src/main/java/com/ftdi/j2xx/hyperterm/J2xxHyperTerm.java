package com.ftdi.j2xx.hyperterm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.UsbSerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The terminal: builds the screen, registers every listener, owns the port, the ring of received
 * bytes and the state of file transfers that the listeners and threads share.
 */
public class J2xxHyperTerm extends Activity {
	// screen
	Context context;
	Menu optionsMenu;
	Button formatButton;
	EditText inputText;
	TextView outputText;
	TextView statusText;
	String[] protocolItems;
	String[] textSizeItems;
	int textSize = 14;
	Handler handler;
	FileDialog fileDialog;
	Toast toast;
	volatile boolean timeoutPending;

	// port settings
	UsbSerialPort device;
	int baudRate = 9600;
	byte dataBits = 8, stopBits = 1, parity = 0, flowControl = 0;
	int selectedIntValue;
	boolean configured;
	int deviceCount;

	// terminal
	boolean hexMode, echoEnabled, hexEcho;
	volatile boolean displayPaused;
	byte[] writeBuffer = new byte[4096];

	// reading: the ring UsbReadThread fills
	byte[] readDataBuffer = new byte[65536];
	volatile int totalBytes;
	volatile int readIndex;
	int[] modemReceiveDataBytes = new int[1];
	byte[] modemDataBuffer = new byte[8192];
	volatile boolean readThreadRunning;
	volatile int totalReceivedBytes;
	volatile int readCount;
	byte[] readBuffer = new byte[10 * 1024];
	char[] readChars = new char[10 * 1024];
	int totalReadCount;

	// sending a file
	volatile boolean sendingFile;
	int tempTransferMode;
	volatile int transferMode;
	boolean uartMode;
	String protocolName, transferModeName;
	String sendFileName;
	int sendFileSize;
	volatile boolean sendActive;
	volatile boolean ackReceived, nakReceived, cReceived, charGReceived, aborted, idle, transferFinished;
	byte[] packetBuffer = new byte[1029];
	byte[] dataBuffer = new byte[4096];
	volatile int sendByteCount;
	int resendCount, nakCount, ymodemState;
	long startTime, endTime, currentTime, lastProgressTime, lastDisplayTime, lastUpdateTime;

	// saving and receiving
	volatile boolean logging;
	File selectedFile;
	File receiveFile;
	OutputStream saveFileStream;
	volatile boolean saveFileOpened;
	byte packetNumber = 1;
	byte[] packetHeader = new byte[1];
	volatile int receivedBytes;
	int packetErrorCount, remainData;
	volatile boolean receiveStarted, receiveEnded, timerRunning, packetStarted, dataReceiving,
			xmodemReceiving, modemStopped, receiving, headerReceived, progressStarted, duplicatePacket;
	volatile boolean transferEnabled;

	// ZModem
	volatile int zmodemState;
	volatile boolean zmodemRunning;
	byte[] fileDataBuffer = new byte[4096];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		handler = new TermMessageHandler(this);
		fileDialog = new FileDialog(this, handler, new FileSelectedListener(this));
		protocolItems = getResources().getStringArray(R.array.protocols);
		textSizeItems = getResources().getStringArray(R.array.text_sizes);

		formatButton = findViewById(R.id.format);
		inputText = findViewById(R.id.input);
		outputText = findViewById(R.id.output);
		statusText = findViewById(R.id.status);
		outputText.setTextSize(textSize);

		Spinner baud = findViewById(R.id.baudRate);
		baud.setSelection(5);	// 9600
		baud.setOnItemSelectedListener(new BaudRateSelectListener(this));
		((Spinner) findViewById(R.id.dataBits)).setOnItemSelectedListener(new DataBitsSelectListener(this));
		((Spinner) findViewById(R.id.stopBits)).setOnItemSelectedListener(new ByteValueSelectListener(this));
		((Spinner) findViewById(R.id.parity)).setOnItemSelectedListener(new ParitySelectListener(this));
		((Spinner) findViewById(R.id.flowControl)).setOnItemSelectedListener(new FlowControlSelectListener(this));

		findViewById(R.id.configure).setOnClickListener(new ConfigureListener(this));
		findViewById(R.id.open).setOnClickListener(new OpenPortListener(this));
		findViewById(R.id.send).setOnClickListener(new SendTextListener(this));
		formatButton.setOnClickListener(new HexModeToggleListener(this));
		findViewById(R.id.enter).setOnClickListener(new EnterListener(this));
		findViewById(R.id.esc).setOnClickListener(new EscListener(this));
		findViewById(R.id.ctrlC).setOnClickListener(new CtrlCListener(this));
		findViewById(R.id.sendFile).setOnClickListener(new SendButtonListener(this));
		findViewById(R.id.log).setOnClickListener(new LogButtonListener(this));
	}

	@Override
	protected void onDestroy() {
		readThreadRunning = false;
		if (device != null)
			device.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		menu.add(0, 3, 0, "Text Size");
		menu.add(0, 4, 1, "Display Stream");
		menu.add(0, 5, 2, "Echo - Off");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 3:
			new AlertDialog.Builder(this).setTitle("Text Size")
					.setItems(textSizeItems, new TextSizeListener(this)).show();
			return true;
		case 4:
			new AlertDialog.Builder(this).setTitle("Display Stream")
					.setItems(new String[] { "Resume", "Pause" }, new StreamToggleListener(this)).show();
			return true;
		case 5:
			new AlertDialog.Builder(this).setTitle("Echo")
					.setItems(new String[] { "On", "Off" }, new EchoToggleListener(this)).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------- screen

	/** A Toast; duration 0 or 1 as LENGTH_SHORT or LENGTH_LONG. A long one replaces a long one still shown. */
	void showMessage(String text, int duration) {
		if (timeoutPending && toast != null)
			toast.cancel();
		toast = Toast.makeText(context, text, duration);
		toast.show();
		if (Toast.LENGTH_LONG == duration) {
			timeoutPending = true;
			new TimeoutResetThread(this).start();
		}
	}

	void updateStatus(String text) {
		statusText.setText(text);
	}

	void appendText(String text) {
		outputText.append(text);
	}

	void setDisplayPaused(boolean paused) {
		displayPaused = paused;
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
	}

	boolean checkStorage() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		showMessage("External storage is not available.", 0);
		return false;
	}

	/** "0D0A" gives "\r\n"; a character that is no hex digit throws IllegalArgumentException. */
	String hexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			int high = Character.digit(hex.charAt(i), 16);
			int low = Character.digit(hex.charAt(i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException("not a hex digit in " + hex);
			sb.append((char) (high * 16 + low));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- device

	DeviceState getDeviceState() {
		if (device == null)
			return DeviceState.DEV_NOT_CONNECT;
		return configured ? DeviceState.DEV_CONFIG : DeviceState.DEV_NOT_CONFIG;
	}

	void createDeviceList() {
		deviceCount = (device != null) ? 1 : UsbSerialPort.createDeviceList();
	}

	void connectDevice() {
		if (device == null)
			device = UsbSerialPort.openDevice();
	}

	void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
		device.setConfig(baud, dataBits, stopBits, parity, flowControl);
	}

	void onDeviceConfigured() {
		updateStatus("Configured: " + baudRate + " baud, " + dataBits + " data bits, " + stopBits
				+ " stop bits, parity " + getResources().getStringArray(R.array.parity)[parity]
				+ ", flow control " + getResources().getStringArray(R.array.flow_control)[flowControl]);
	}

	void openPort() {
		if (readThreadRunning)
			return;
		readThreadRunning = true;
		new UsbReadThread(this, handler).start();
		new SerialReadThread(this, handler).start();
		updateStatus("Port opened");
	}

	// ---------------------------------------------------------------- writing

	void sendData(int n, byte[] b) {
		if (device != null && n > 0)
			device.write(b, n);
	}

	void sendByte(byte b) {
		sendData(1, new byte[] { b });
	}

	void sendPacket(int n, byte[] b) {
		sendData(n, b);
	}

	void writeData(int n, byte[] b) {
		sendData(n, b);
	}

	// ---------------------------------------------------------------- reading

	/** Takes up to n unread bytes out of the ring into buf at off; returns the count. */
	synchronized int take(byte[] buf, int off, int n) {
		int count = Math.max(0, Math.min(Math.min(n, totalBytes), buf.length - off));
		for (int i = 0; i < count; i++) {
			buf[off + i] = readDataBuffer[readIndex];
			readIndex = (readIndex + 1) % readDataBuffer.length;
		}
		totalBytes -= count;
		modemReceiveDataBytes[0] = Math.max(0, modemReceiveDataBytes[0] - count);
		return count;
	}

	/** Takes up to n unread bytes into buf and sets readCount; 0 is success. */
	int readData(int n, byte[] buf) {
		readCount = take(buf, 0, n);
		return 0;
	}

	byte receivePacket(int n, byte[] buf) {
		return (byte) readData(n, buf);
	}

	/** The next unread byte, not taken; -1 when nothing is unread. */
	synchronized int getFirstByte() {
		return totalBytes > 0 ? readDataBuffer[readIndex] & 0xff : -1;
	}

	int readPacketType() {
		return getFirstByte();
	}

	/** Drops whatever is unread. */
	synchronized void emptyRing() {
		readIndex = (readIndex + totalBytes) % readDataBuffer.length;
		totalBytes = 0;
		modemReceiveDataBytes[0] = 0;
		totalReceivedBytes = 0;
	}

	/** Waits for the receiver: 1 for ACK, 2 for 'C', 3 for NAK, 0 on timeout or stop. */
	int waitResponse(int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] b = new byte[1];
		while (sendActive && System.currentTimeMillis() < end) {
			if (take(b, 0, 1) == 1) {
				if (0x06 == b[0])
					return 1;
				if (0x43 == b[0])
					return 2;
				if (0x15 == b[0])
					return 3;
			} else
				sleep(10);
		}
		return 0;
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- CRC

	/** CRC-16 as X/YModem and ZModem use it (polynomial 0x1021, start 0), high byte first. */
	byte[] calcCrc16(byte[] b, int off, int len) {
		int crc = crc16(0, b, off, len);
		return new byte[] { (byte) (crc >> 8), (byte) crc };
	}

	static int crc16(int crc, byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++)
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xffff;
	}

	// ---------------------------------------------------------------- sending a file

	void startSendFile() {
		FileInputStream in;
		try {
			in = new FileInputStream(selectedFile);
		} catch (IOException e) {
			showMessage("Open file fail!", 0);
			return;
		}
		transferMode = tempTransferMode;
		protocolName = protocolItems[transferMode / 2];
		transferModeName = protocolName;
		sendFileName = selectedFile.getName();
		sendFileSize = (int) selectedFile.length();
		sendByteCount = 0;
		emptyRing();
		ackReceived = nakReceived = cReceived = charGReceived = false;
		sendingFile = true;
		sendActive = true;
		updateStatus(protocolName + " Send:" + sendFileName);
		switch (transferMode) {
		case 0:
			new FileReadThread(this, handler, in).start();
			break;
		case 2:
		case 4:
		case 6:
			new XModemSendThread(this, handler, in).start();
			break;
		case 8:
			new YModemSender(this, handler, in).start();
			break;
		case 10:
			new ZModemSender(this, handler, in).start();
			break;
		}
	}

	void stopSendFile() {
		sendActive = false;
		sendingFile = false;
	}

	// ---------------------------------------------------------------- saving and receiving

	/** Opens receiveFile when set, else selectedFile, while logging; false when nothing is opened. */
	boolean openSaveFile() {
		File file = (receiveFile != null) ? receiveFile : selectedFile;
		if (!logging || file == null)
			return false;
		try {
			saveFileStream = new FileOutputStream(file);
		} catch (IOException e) {
			return false;
		}
		saveFileOpened = true;
		return true;
	}

	void startSaveToFile() {
		transferMode = tempTransferMode;
		protocolName = protocolItems[(transferMode + 1) / 2];
		receiveFile = null;
		logging = true;
		prepareReceive();
		if (0 == transferMode) {
			new ProgressTimerThread(this, handler).start();
			return;
		}
		if (!openSaveFile()) {
			handler.sendMessage(handler.obtainMessage(14));
			stopReceive();
			return;
		}
		new XmodemReceiveThread(this, handler).start();
		if (1 == transferMode)
			new XmodemNakThread(this).start();
		else
			sendByte((byte) 0x43);	// 'C'
	}

	void startProtocolReceive() {
		transferMode = tempTransferMode;
		protocolName = protocolItems[(transferMode + 1) / 2];
		logging = true;
		if (7 == transferMode) {
			prepareReceive();
			new YModemReceiveThread(this, handler).start();
			sendByte((byte) 0x43);	// 'C'
		} else if (9 == transferMode)
			handler.sendMessage(handler.obtainMessage(21));
	}

	void prepareReceive() {
		emptyRing();
		totalReadCount = 0;
		receivedBytes = 0;
		packetStarted = dataReceiving = progressStarted = headerReceived = duplicatePacket = false;
		remainData = 0;
		transferEnabled = true;
	}

	void stopReceive() {
		zmodemRunning = false;
		transferEnabled = false;
		timerRunning = false;
		logging = false;
		transferMode = 0;
		saveFileOpened = false;
		if (saveFileStream != null) {
			try {
				saveFileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void cancelReceive() {
		stopReceive();
		byte[] can = { 0x18, 0x18, 0x18, 0x18, 0x18 };
		sendData(can.length, can);
	}

	void showCreateFileDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.create_file);
		dialog.setTitle("Create New File");
		dialog.findViewById(R.id.createFileOk).setOnClickListener(
				new CreateFileListener(this, dialog, handler, selectedFile.getPath()));
		dialog.show();
	}

	void dismissFileDialog() {
		fileDialog.dismiss();
	}

	boolean writeSave(byte[] b, int off, int n) {
		try {
			saveFileStream.write(b, off, n);
		} catch (IOException e) {
			return false;
		}
		receivedBytes += n;
		return true;
	}

	/** XModem: the packet in modemDataBuffer has the mode's start byte, number, complement and check. */
	boolean checkPacket() {
		int size = (5 == transferMode) ? 1024 : 128;
		byte[] p = modemDataBuffer;
		if (p[0] != ((5 == transferMode) ? 2 : 1) || p[1] != packetNumber || p[2] != (byte) ~packetNumber)
			return false;
		if (1 == transferMode) {
			int sum = 0;
			for (int i = 3; i < 3 + size; i++)
				sum += p[i];
			if ((byte) sum != p[3 + size])
				return false;
		} else if (crc16(0, p, 3, size + 2) != 0)
			return false;
		return writeSave(p, 3, size);
	}

	/** YModem block 0: file name and size, CRC; sets receiveFile in the chosen folder. */
	boolean parseFirstPacket() {
		byte[] p = packetBuffer;
		int size = (2 == p[0]) ? 1024 : 128;
		if (p[1] != 0 || p[2] != (byte) 0xff || crc16(0, p, 3, size + 2) != 0 || p[3] == 0)
			return false;
		parseFileInfo(p, 3, 3 + size);
		return true;
	}

	/** "name\0size ..." in b[start..end): receiveFile in the chosen folder, remainData the size (no size: no bound). */
	void parseFileInfo(byte[] b, int start, int end) {
		int i = start;
		while (i < end && b[i] != 0)
			i++;
		String name = new String(b, start, i - start);
		int digits = ++i;
		while (i < end && b[i] >= '0' && b[i] <= '9')
			i++;
		remainData = (i > digits) ? Integer.parseInt(new String(b, digits, i - digits)) : Integer.MAX_VALUE;
		receiveFile = new File(selectedFile, new File(name).getName());
	}

	/** YModem data block: number and CRC; writes no more than the size the header gave. */
	boolean receiveDataPacket() {
		byte[] p = packetBuffer;
		int size = (2 == p[0]) ? 1024 : 128;
		if ((1 != p[0] && 2 != p[0]) || p[2] != (byte) ~p[1] || crc16(0, p, 3, size + 2) != 0)
			return false;
		if (p[1] == (byte) (packetNumber - 1)) {
			duplicatePacket = true;
			return true;
		}
		if (p[1] != packetNumber)
			return false;
		int n = Math.min(size, remainData);
		remainData -= n;
		return writeSave(p, 3, n);
	}

	// ---------------------------------------------------------------- ZModem

	/** Reads n bytes into dataBuffer at offset; false on timeout or when the transfer stops. */
	boolean readBytes(int n, int offset, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (totalBytes < n) {
			if (System.currentTimeMillis() > end || !(transferEnabled || sendActive))
				return false;
			sleep(10);
		}
		take(dataBuffer, offset, n);
		return true;
	}

	/** What has come, up to n bytes, into dataBuffer; the count. */
	int readAvailable(int n) {
		if (0 == totalBytes)
			sleep(10);
		return take(dataBuffer, 0, n);
	}

	/** > 0 for a good hex header ("**", ZDLE, 'B', 14 hex digits) in dataBuffer, CRC checked. */
	int parseZModemHeader() {
		byte[] h = new byte[7];
		int start = (0x2a == dataBuffer[1]) ? 2 : 1;
		if (0x2a != dataBuffer[0] || 0x18 != dataBuffer[start] || 0x42 != dataBuffer[start + 1])
			return 0;
		for (int i = 0; i < 7; i++) {
			int high = Character.digit(dataBuffer[start + 2 + 2 * i], 16);
			int low = Character.digit(dataBuffer[start + 3 + 2 * i], 16);
			if (high < 0 || low < 0)
				return 0;
			h[i] = (byte) (high * 16 + low);
		}
		return (crc16(0, h, 0, 7) == 0) ? 1 : 0;
	}

	/** Reads on until the ZFILE data subpacket's ZCRCW end and its CRC are in dataBuffer. */
	void zmWaitFileInfoData(int[] count) {
		while (true) {
			int end = subpacketEnd(0, count[0]);
			if (end >= 0 && end <= count[0])
				return;
			if (!readBytes(1, count[0], 3000))
				return;
			count[0]++;
		}
	}

	/** Name and size from the ZFILE data; sets receiveFile in the chosen folder. */
	void zmParseFileInfo(int count) {
		parseFileInfo(dataBuffer, 0, count);
	}

	/**
	 * Looks through dataBuffer[0..count) for the end of the data: a subpacket ended by ZCRCE or ZCRCW
	 * and the header after it. Reads on so the chunk never ends inside an escape, a subpacket's
	 * CRC or that header. -1 while the data goes on, else where the data ends.
	 */
	int zmWaitData(int[] count) {
		int i = 0;
		while (i < count[0]) {
			if (0x18 != dataBuffer[i]) {
				i++;
				continue;
			}
			if (i + 1 >= count[0] && !readMore(count))
				return -1;
			int c = dataBuffer[i + 1];
			if (c < 0x68 || c > 0x6b) {	// an escaped byte
				i += 2;
				continue;
			}
			int end = subpacketEnd(i, count[0]);
			while (end > count[0] || end < 0) {
				if (!readMore(count))
					return -1;
				end = subpacketEnd(i, count[0]);
			}
			if (0x68 == c || 0x6b == c) {	// ZCRCE, ZCRCW: a header follows
				int h = headerEnd(end, count[0]);
				while (h < 0) {
					if (!readMore(count))
						return end;
					h = headerEnd(end, count[0]);
				}
				return end;
			}
			i = end;
		}
		return -1;
	}

	private boolean readMore(int[] count) {
		if (!readBytes(1, count[0], 10000))
			return false;
		count[0]++;
		return true;
	}

	/** From a ZDLE at i that starts a subpacket end: the index after its CRC, -1 when none is found. */
	int subpacketEnd(int i, int count) {
		while (i + 1 < count && !(0x18 == dataBuffer[i] && dataBuffer[i + 1] >= 0x68 && dataBuffer[i + 1] <= 0x6b))
			i += (0x18 == dataBuffer[i]) ? 2 : 1;
		if (i + 1 >= count)
			return -1;
		i += 2;
		for (int k = 0; k < 2; k++)
			i += (i < count && 0x18 == dataBuffer[i]) ? 2 : 1;
		return i;
	}

	/** From i: ZPADs, ZDLE, 'A' and the header's 7 bytes; the index after them, -1 while not all in. */
	int headerEnd(int i, int count) {
		while (i < count && (0x2a == dataBuffer[i] || 0x11 == dataBuffer[i] || (byte) 0x91 == dataBuffer[i]))
			i++;
		i += 2;	// ZDLE, 'A'
		for (int k = 0; k < 7; k++)
			i += (i < count && 0x18 == dataBuffer[i]) ? 2 : 1;
		return (i <= count) ? i : -1;
	}

	/** Un-escapes dataBuffer[0..end) (all of count when end is -1) into fileDataBuffer, dropping subpacket ends and CRCs. */
	int zmDecodeData(int[] count, int end) {
		int limit = (-1 == end) ? count[0] : end;
		int n = 0;
		int i = 0;
		while (i < limit) {
			byte b = dataBuffer[i++];
			if (0x11 == (b & 0x7f) || 0x13 == (b & 0x7f))	// flow control, not data
				continue;
			if (0x18 != b) {
				fileDataBuffer[n++] = b;
				continue;
			}
			if (i >= limit)
				break;
			byte c = dataBuffer[i++];
			if (c >= 0x68 && c <= 0x6b) {	// subpacket end: skip its CRC
				for (int k = 0; k < 2 && i < limit; k++)
					i += (0x18 == dataBuffer[i]) ? 2 : 1;
			} else if (0x6c == c)
				fileDataBuffer[n++] = 0x7f;
			else if (0x6d == c)
				fileDataBuffer[n++] = (byte) 0xff;
			else
				fileDataBuffer[n++] = (byte) (c ^ 0x40);
		}
		return n;
	}
}

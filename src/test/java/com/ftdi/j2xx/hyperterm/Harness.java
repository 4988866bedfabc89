package com.ftdi.j2xx.hyperterm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.ftdi.j2xx.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helpers: the far end of the serial line (a socket on 127.0.0.1, optionally bridged to an
 * lrzsz process) and the app started under Robolectric.
 */
class Harness {
	final ServerSocket server;
	volatile Socket socket;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	volatile Process process;
	ActivityController<J2xxHyperTerm> controller;
	J2xxHyperTerm term;

	Harness() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty(UsbSerialPort.ADDRESS_PROPERTY, "127.0.0.1:" + server.getLocalPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread accept = new Thread(() -> {
			try {
				socket = server.accept();
				InputStream in = socket.getInputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) {
					synchronized (received) {
						received.write(b, 0, n);
					}
					Process p = process;
					if (p != null) {
						p.getOutputStream().write(b, 0, n);
						p.getOutputStream().flush();
					}
				}
			} catch (Exception e) {
				// the line is closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts the app, configured and opened. */
	J2xxHyperTerm open() {
		start();
		click(R.id.configure);
		click(R.id.open);
		waitFor(() -> socket != null, 5000);
		return term;
	}

	J2xxHyperTerm start() {
		controller = Robolectric.buildActivity(J2xxHyperTerm.class).setup();
		term = controller.get();
		idle();
		return term;
	}

	void close() throws Exception {
		if (process != null)
			process.destroy();
		if (controller != null)
			controller.pause().stop().destroy();
		server.close();
		if (socket != null)
			socket.close();
	}

	/** Runs command in dir with its standard input and output on the far end of the line. */
	Process bridge(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		process = p;
		Thread pump = new Thread(() -> {
			try {
				InputStream in = p.getInputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;)
					send(b, n);
			} catch (Exception e) {
				// the process ended
			}
		});
		pump.setDaemon(true);
		pump.start();
		return p;
	}

	synchronized void send(byte[] b, int n) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write(b, 0, n);
		out.flush();
	}

	void send(String s) throws Exception {
		send(s.getBytes("ISO-8859-1"), s.length());
	}

	int cursor;

	/** The next count bytes the far end received, after those already taken; null on timeout. */
	byte[] next(int count, long timeoutMs) {
		if (!waitFor(() -> received().length >= cursor + count, timeoutMs))
			return null;
		cursor += count;
		return java.util.Arrays.copyOfRange(received(), cursor - count, cursor);
	}

	/** A file of size bytes under dir, holding every byte value, ZModem's escaped ones among them. */
	static File file(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 7 + i / 256);
		File file = new File(dir, name);
		java.nio.file.Files.write(file.toPath(), data);
		return file;
	}

	static byte[] read(File file) throws Exception {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	void click(int id) {
		term.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until condition holds; false after timeoutMs. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Picks item which of the latest list dialog. */
	static void choose(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		idle();
	}

	/** Clicks the file chooser's entry for file. */
	void pick(File file) {
		FileDialog chooser = term.fileDialog;
		ListView list = chooser.list;
		int position = chooser.entries.indexOf(file);
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** Makes folder, one level below the chooser's folder or its parent's, the chooser's folder. */
	void goTo(File folder) {
		FileDialog chooser = term.fileDialog;
		if (chooser.currentDir.equals(folder))
			return;
		if (!chooser.entries.contains(folder))
			pick(chooser.currentDir.getParentFile());
		pick(folder);
	}

	/** Log -> protocol (YModem 4, ZModem 5) -> folder -> Select Directory. */
	void receiveInto(int protocol, File folder) {
		click(R.id.log);
		choose(protocol);
		goTo(folder);
		term.fileDialog.selectButton.performClick();
		idle();
	}

	String status() {
		return term.statusText.getText().toString();
	}

	static File storage() {
		return Environment.getExternalStorageDirectory();
	}
}

/*
 * Runs ZModem transfers between the app and sz or rz through Harness.bridge, comparing files byte
 * for byte. It checks that a failing disk ends a receive, and that stopping a receive or a send
 * lets the next transfer run. sz is started before the app's receive and rz after the app's send.
 * setUp opens the app and makes the z folder under external storage.
 */
package com.ftdi.j2xx.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZModemTest {
	Harness far;
	J2xxHyperTerm term;
	File dir;

	@Before
	public void setUp() throws Exception {
		far = new Harness();
		term = far.open();
		dir = new File(Harness.storage(), "z");
		dir.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		far.close();
	}

	void send(File file) {
		far.click(R.id.sendFile);
		// Index 5 of the Send file list is ZModem.
		Harness.choose(5);
		far.goTo(file.getParentFile());
		far.pick(file);
	}

	/** sz sends a 5000-byte z.bin, received into dir; the file sent. */
	File startReceiveFromSz() throws Exception {
		File file = Harness.file(Files.createTempDirectory("sz").toFile(), "z.bin", 5000);
		far.bridge(file.getParentFile(), "sz", "z.bin");
		Thread.sleep(1000);	// sz has sent its ZRQINIT; the receive starts with ZRINIT
		far.receiveInto(5, dir);
		return file;
	}

	void receiveFromSz() throws Exception {
		File file = startReceiveFromSz();
		assertTrue(far.status(), Harness.waitFor(
				() -> far.status().matches("ZModem Receive 5000Bytes in [0-9.]+ seconds"), 30000));
		// The saved file keeps the name sz sent and its exact 5000 bytes.
		assertArrayEquals(Harness.read(file), Harness.read(new File(dir, "z.bin")));
	}

	void sendToRz() throws Exception {
		File file = Harness.file(new File(Harness.storage(), "zs"), "s.bin", 5000);
		File to = Files.createTempDirectory("rz").toFile();
		send(file);
		// rz writes into its temp folder; the test waits for both the done toast and rz's exit
		// before reading the file.
		far.bridge(to, "rz");
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Send file Done."), 30000));
		assertTrue(Harness.waitFor(() -> !far.process.isAlive(), 10000));
		assertArrayEquals(Harness.read(file), Harness.read(new File(to, "s.bin")));
	}

	@Test
	public void receiveFromSzByteForByte() throws Exception {
		receiveFromSz();
	}

	@Test
	public void sendToRzByteForByte() throws Exception {
		sendToRz();
	}

	@Test
	public void aFullDiskEndsTheReceiveAsAFailure() throws Exception {
		// z.bin points at /dev/full, where every write fails, so nothing of the receive is saved.
		Files.createSymbolicLink(new File(dir, "z.bin").toPath(), new File("/dev/full").toPath());
		startReceiveFromSz();
		// This wait's result is ignored; the status and toast are checked on their own below.
		Harness.waitFor(() -> ShadowToast.showedToast("ZModem - No Incoming Data."), 30000);
		assertEquals("ZModem Receive 0Bytes", far.status());	// z.bin is /dev/full: nothing is in
		assertTrue(ShadowToast.showedToast("ZModem - No Incoming Data."));
	}

	@Test
	public void stopEndsAReceiveAndTheNextWorks() throws Exception {
		far.receiveInto(5, dir);
		// The receive opens by sending this 14-byte header. Log then stops it, and zmodemRunning
		// must clear before sz is tried.
		assertEquals("**\u0018B0100000003", new String(far.next(14, 5000), "ISO-8859-1"));
		far.click(R.id.log);
		assertFalse(term.logging);
		assertTrue(Harness.waitFor(() -> !term.zmodemRunning, 5000));
		receiveFromSz();
	}

	@Test
	public void stopEndsASendAndTheNextWorks() throws Exception {
		send(Harness.file(new File(Harness.storage(), "zs"), "t.bin", 100));
		// The send first writes "rz\r" and the start of a header; pressing Send file stops it
		// before sendToRz runs a full transfer.
		assertEquals("rz\r**\u0018B00", new String(far.next(9, 5000), "ISO-8859-1"));
		far.click(R.id.sendFile);
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Stop sending file."), 5000));
		sendToRz();
	}
}

package com.ftdi.j2xx.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendFileTest {
	Harness far;
	J2xxHyperTerm term;
	File dir;

	@Before
	public void setUp() throws Exception {
		far = new Harness();
		term = far.open();
		dir = new File(Harness.storage(), "out");
	}

	@After
	public void tearDown() throws Exception {
		far.close();
	}

	/** Send file -> protocol -> picks file in the chooser. */
	void send(int protocol, File file) {
		far.click(R.id.sendFile);
		Harness.choose(protocol);
		far.goTo(file.getParentFile());
		far.pick(file);
	}

	boolean done() {
		return Harness.waitFor(() -> ShadowToast.showedToast("Send file Done."), 30000);
	}

	@Test
	public void fileChooserListsGoesInAndUpAndReports() throws Exception {
		File file = Harness.file(new File(Harness.storage(), "sub"), "a.txt", 10);
		far.click(R.id.sendFile);
		Harness.choose(0);
		FileDialog chooser = term.fileDialog;
		assertTrue(chooser.dialog.isShowing());
		assertTrue(chooser.entries.contains(file.getParentFile()));
		far.pick(file.getParentFile());
		assertEquals(Arrays.asList(Harness.storage(), file), chooser.entries.subList(chooser.entries.size() - 2, chooser.entries.size()));
		far.pick(Harness.storage());
		assertEquals(Harness.storage(), chooser.currentDir);

		// directory mode, from the log button: a file shows message 7, "Select Directory" the folder
		far.click(R.id.log);
		Harness.choose(0);
		Harness.choose(0);	// Create New File
		far.goTo(file.getParentFile());
		far.pick(file);
		assertEquals("Do not pick a file.\nPlesae press \"Select Directory\" button to select current directory.",
				ShadowToast.getTextOfLatestToast());
		chooser.selectButton.performClick();
		Harness.idle();
		assertEquals(file.getParentFile(), term.selectedFile);
	}

	@Test
	public void uartSendsTheFile() throws Exception {
		File file = Harness.file(dir, "u.bin", 3000);
		send(0, file);
		assertArrayEquals(Harness.read(file), far.next(3000, 10000));
		assertTrue(done());
		assertTrue(far.status(), far.status().matches("UART Send:3000B\\(100\\.00%\\) in [0-9.]+ seconds"));
	}

	/** The test's own XModem receiver: starts with start, checks and ACKs each block and the EOT. */
	void xmodemSend(int protocol, String name, char start) throws Exception {
		File file = Harness.file(dir, "x.bin", 3000);
		send(protocol, file);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		far.send(String.valueOf(start));
		for (byte number = 1;; number++) {
			byte[] head = far.next(1, 5000);
			if (4 == head[0])
				break;
			int size = (2 == head[0]) ? 1024 : 128;
			byte[] block = far.next(size + (('C' == start) ? 4 : 3), 5000);
			assertEquals(number, block[0]);
			assertEquals((byte) ~number, block[1]);
			int check = 0;
			for (int i = 2; i < 2 + size; i++)
				check = ('C' == start) ? crc(check, block[i]) : check + block[i];
			if ('C' == start)
				assertEquals(check, ((block[size + 2] & 0xff) << 8) | (block[size + 3] & 0xff));
			else
				assertEquals((byte) check, block[size + 2]);
			got.write(block, 2, size);
			far.send("\u0006");
		}
		far.send("\u0006");
		assertTrue(done());
		assertTrue(far.status(), far.status().matches(name + " Send:3000B\\(100\\.00%\\) in [0-9.]+ seconds"));
		assertArrayEquals(Harness.read(file), Arrays.copyOf(got.toByteArray(), 3000));
	}

	static int crc(int crc, byte b) {
		crc ^= (b & 0xff) << 8;
		for (int k = 0; k < 8; k++)
			crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
		return crc;
	}

	@Test
	public void xmodemChecksumSendsTheFile() throws Exception {
		xmodemSend(1, "XModem-CheckSum", '\u0015');
	}

	@Test
	public void xmodemCrcSendsTheFile() throws Exception {
		xmodemSend(2, "XModem-CRC", 'C');
	}

	@Test
	public void xmodem1kSendsTheFile() throws Exception {
		xmodemSend(3, "XModem-1KCRC", 'C');
	}

	@Test
	public void ymodemReachesRb() throws Exception {
		File file = Harness.file(dir, "y.bin", 5000);
		File to = Files.createTempDirectory("rb").toFile();
		send(4, file);
		far.bridge(to, "rb");
		assertTrue(done());
		assertTrue(Harness.waitFor(() -> !far.process.isAlive(), 10000));
		assertArrayEquals(Harness.read(file), Harness.read(new File(to, "y.bin")));
	}

	@Test
	public void stopEndsTheSendAndTheNextOneWorks() throws Exception {
		// XModem-CRC: the sender takes the receiver's reply to the block in flight and ends at once
		File file = Harness.file(dir, "s.bin", 3000);
		send(2, file);
		far.send("C");
		assertEquals(133, far.next(133, 5000).length);	// block 1
		far.send("\u0006");
		assertEquals(133, far.next(133, 5000).length);	// block 2
		far.click(R.id.sendFile);	// stop
		far.send("\u0006");
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Stop sending file."), 5000));
		assertFalse(Harness.waitFor(() -> term.outputText.length() > 0, 1000));

		// YModem: the sender waiting for the reply to block 0 stops and sends nothing more
		far.cursor = far.received().length;
		send(4, file);
		far.send("C");
		assertEquals(133, far.next(133, 5000).length);	// block 0
		ShadowToast.reset();
		far.click(R.id.sendFile);	// stop
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Stop sending file."), 5000));
		far.send("\u0006C");
		assertNull(far.next(1, 1000));

		File small = Harness.file(dir, "n.bin", 100);
		send(0, small);
		assertArrayEquals(Harness.read(small), far.next(100, 5000));
	}

	/** Starts mode's send as startSendFile does, from a 3000-byte file whose second read fails. */
	Thread sendWithReadError(int mode) throws Exception {
		File file = Harness.file(dir, "e.bin", 3000);
		FileInputStream in = new FileInputStream(file) {
			int reads;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (++reads > 1)
					throw new IOException("read error");
				return super.read(b, off, len);
			}
		};
		term.transferMode = mode;
		term.protocolName = term.protocolItems[mode / 2];
		term.sendFileName = file.getName();
		term.sendFileSize = 3000;
		term.sendingFile = term.sendActive = true;
		term.emptyRing();
		Thread sender = (4 == mode) ? new XModemSendThread(term, term.handler, in)
				: (8 == mode) ? new YModemSender(term, term.handler, in) : new ZModemSender(term, term.handler, in);
		sender.start();
		return sender;
	}

	@Test
	public void aReadErrorEndsTheSendAsAFailure() throws Exception {
		// XModem-CRC: after block 1, no block 2 made of block 1's bytes
		Thread sender = sendWithReadError(4);
		far.send("C");
		assertEquals(133, far.next(133, 5000).length);
		far.send("\u0006");
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("XModem-CRC - No response when send file."), 5000));
		assertNull(far.next(1, 500));

		// YModem to rb and ZModem to rz: the sender ends without reporting success
		for (int mode : new int[] { 8, 10 }) {
			sender.join(5000);
			sender = sendWithReadError(mode);
			far.bridge(Files.createTempDirectory("to").toFile(), (8 == mode) ? "rb" : "rz");
			sender.join(20000);
			assertFalse(sender.isAlive());
			Harness.idle();
			assertFalse(ShadowToast.showedToast("Send file Done."));
			far.process.destroy();
			far.process = null;
		}
	}

	@Test
	public void withoutStorageTheButtonDoesNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		far.click(R.id.sendFile);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(term.sendingFile);
	}
}

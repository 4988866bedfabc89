/*
 * Drives the app's Log button against Harness, whose socket is the far end of the serial line. It
 * covers UART logging into new and existing files, XModem and YModem receives fed by sx and sb
 * through Harness.bridge, and hand-built YModem blocks that test retries and cancel. It also
 * checks stopping a receive and missing storage. Protocol indexes follow the Log list: 0 UART, 1
 * XModem-CheckSum, 2 XModem-CRC, 3 XModem-1KCRC, 4 YModem.
 */
package com.ftdi.j2xx.hyperterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiveFileTest {
	/**
	 * Toast text the create dialog shows for a name with a space or a listed character; it is
	 * compared exactly, trailing space included.
	 */
	static final String NAME_RULE = "A file name can't contain space or any of \nthe following characters: \\ / : * ? \" < > ";
	Harness far;
	J2xxHyperTerm term;
	File dir;

	@Before
	public void setUp() throws Exception {
		far = new Harness();
		// open presses Configure and Open and waits until the app connects to the Harness socket,
		// so each test starts with a live line.
		term = far.open();
		dir = new File(Harness.storage(), "in");
		dir.mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		far.close();
	}

	/** Log -> protocol -> (for X/UART) Create New File -> dir -> Select Directory; the create dialog. */
	Dialog logToNewFile(int protocol) {
		far.click(R.id.log);
		Harness.choose(protocol);
		Harness.choose(0);
		far.goTo(dir);
		term.fileDialog.selectButton.performClick();
		Harness.idle();
		// After Select Directory the latest dialog is the file-name dialog that name fills in.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Callers reuse the same dialog object for repeated attempts, so a rejected name leaves it in
	 * place for the next try.
	 */
	void name(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.createFileName)).setText(name);
		dialog.findViewById(R.id.createFileOk).performClick();
		Harness.idle();
	}

	void logToFile(int protocol, File file) {
		far.click(R.id.log);
		Harness.choose(protocol);
		Harness.choose(1);	// Save to File
		far.goTo(file.getParentFile());
		far.pick(file);
	}

	/** Log -> UART -> Save to File -> file; data from the far end is in it once Log is pressed again. */
	void assertUartLogTo(File file, String data) throws Exception {
		logToFile(0, file);
		far.send(data);
		assertTrue(statusMatches("UART Receive " + data.length() + "Bytes in [0-9.]+ seconds"));
		far.click(R.id.log);
		// The second Log press stops logging; an existing file then holding only data shows it is
		// overwritten, not appended to.
		assertEquals(data, new String(Harness.read(file)));
	}

	boolean statusMatches(String regex) {
		// Polls up to 30 seconds, idling the main looper each round so the app's posted status
		// updates land.
		return Harness.waitFor(() -> far.status().matches(regex), 30000);
	}

	@Test
	public void uartLogToANewFile() throws Exception {
		Dialog dialog = logToNewFile(0);
		name(dialog, "");
		assertEquals("Please input file name.", ShadowToast.getTextOfLatestToast());
		name(dialog, "a b");
		assertEquals(NAME_RULE, ShadowToast.getTextOfLatestToast());
		name(dialog, "x?y");
		assertEquals(NAME_RULE, ShadowToast.getTextOfLatestToast());
		assertEquals(0, dir.list().length);

		name(dialog, "log1.txt");
		far.send("first line\r\n");
		assertTrue(statusMatches("UART Receive 12Bytes in [0-9.]+ seconds"));
		far.send("second line\r\n");
		// The count is cumulative: 12 bytes of the first line plus 13 of the second give 25.
		assertTrue(statusMatches("UART Receive 25Bytes in [0-9.]+ seconds"));
		far.click(R.id.log);
		assertEquals("first line\r\nsecond line\r\n", new String(Harness.read(new File(dir, "log1.txt"))));
		assertEquals(1, dir.list().length);
	}

	@Test
	public void uartLogToAnExistingFile() throws Exception {
		File file = Harness.file(dir, "old.txt", 10);
		assertUartLogTo(file, "data");
	}

	void xmodemFromSx(int protocol, String name, int size, String... sx) throws Exception {
		File file = Harness.file(Files.createTempDirectory("sx").toFile(), "x.bin", size);
		// sx runs in the file's temp folder, so the bare name in its command finds x.bin.
		far.bridge(file.getParentFile(), sx);
		File to = new File(dir, "got.bin");
		name(logToNewFile(protocol), "got.bin");
		// Whole 128-byte blocks are saved, so the size is rounded up: 3000 gives 3127 / 128 = 24
		// blocks, 3072 bytes, and 3072 stays 3072. Only the first size bytes are compared.
		int padded = (size + 127) / 128 * 128;
		assertTrue(far.status(), statusMatches(name + " Receive " + padded + "Bytes in [0-9.]+ seconds"));
		assertArrayEquals(Harness.read(file), Arrays.copyOf(Harness.read(to), size));
	}

	@Test
	public void xmodemChecksumReceive() throws Exception {
		xmodemFromSx(1, "XModem-CheckSum", 3000, "sx", "x.bin");
	}

	@Test
	public void xmodemCrcReceive() throws Exception {
		xmodemFromSx(2, "XModem-CRC", 3000, "sx", "x.bin");
	}

	@Test
	public void xmodem1kReceive() throws Exception {
		xmodemFromSx(3, "XModem-1KCRC", 3072, "sx", "-k", "x.bin");
	}

	@Test
	public void ymodemReceive() throws Exception {
		File file = Harness.file(Files.createTempDirectory("sb").toFile(), "y.bin", 5000);
		far.bridge(file.getParentFile(), "sb", "y.bin");
		far.receiveInto(4, dir);
		assertTrue(far.status(), statusMatches("YModem Receive 5000Bytes in [0-9.]+ seconds"));
		// The saved name and exact length come from sb's block 0, so y.bin is compared whole, with
		// no padding.
		assertArrayEquals(Harness.read(file), Harness.read(new File(dir, "y.bin")));
	}

	/** A YModem block: type 1 (128 bytes) or 2 (1024), number, data zero-padded, CRC. */
	static byte[] ymodemBlock(int type, int number, String data) {
		int size = (2 == type) ? 1024 : 128;
		// Header is type, number and its complement; copyOf zero-fills the rest, giving 133 bytes
		// for type 1 and 1029 for type 2.
		byte[] block = Arrays.copyOf(new byte[] { (byte) type, (byte) number, (byte) ~number }, size + 5);
		System.arraycopy(data.getBytes(), 0, block, 3, data.length());
		// The CRC covers only the size data bytes after the header and is stored high byte first.
		int crc = J2xxHyperTerm.crc16(0, block, 3, size);
		block[size + 3] = (byte) (crc >> 8);
		block[size + 4] = (byte) crc;
		return block;
	}

	@Test
	public void ymodemResendsItsReplyWhileNoBlockComes() throws Exception {
		far.receiveInto(4, dir);
		assertArrayEquals(new byte[] { 'C' }, far.next(1, 5000));
		// Block 0 carries the name r.bin, a NUL, then the size 3 as text.
		far.send(ymodemBlock(1, 0, "r.bin\0" + "3"), 133);
		assertArrayEquals(new byte[] { 6, 'C' }, far.next(2, 5000));
		// No block follows block 0's reply, so within 2 seconds the receiver repeats its 'C'.
		assertArrayEquals(new byte[] { 'C' }, far.next(1, 2000));	// resent
		byte[] rest = ymodemBlock(2, 1, "abc");
		// One buffer of 1163 bytes: block 1, the EOT byte at 1029 and an empty block 0 from 1030.
		// The 1024-byte block is cut to the 3 bytes block 0 announced.
		rest = Arrays.copyOf(rest, 1029 + 1 + 133);
		rest[1029] = 4;	// EOT
		System.arraycopy(ymodemBlock(1, 0, ""), 0, rest, 1030, 133);
		far.send(rest, rest.length);
		assertTrue(far.status(), statusMatches("YModem Receive 3Bytes in [0-9.]+ seconds"));
		assertEquals("abc", new String(Harness.read(new File(dir, "r.bin"))));
	}

	@Test
	public void ymodemBlockZeroThatNeverParsesCancels() throws Exception {
		far.receiveInto(4, dir);
		assertArrayEquals(new byte[] { 'C' }, far.next(1, 5000));
		byte[] bad = new byte[133];
		bad[0] = 1;
		bad[2] = (byte) 0xff;
		bad[3] = 'f';
		bad[131] = 1;	// wrong CRC
		// The same bad-CRC block gets a 0x15 reply nine times; the tenth copy gets five 0x18 bytes
		// and the parse-failure toast instead.
		for (int i = 0; i < 9; i++) {
			far.send(bad, 133);
			assertArrayEquals(new byte[] { 0x15 }, far.next(1, 5000));
		}
		far.send(bad, 133);
		assertArrayEquals(new byte[] { 0x18, 0x18, 0x18, 0x18, 0x18 }, far.next(5, 5000));
		assertTrue(ShadowToast.showedToast("YModem - Can't parse packet due to incorrect data format!"));
	}

	@Test
	public void stopEndsAReceiveAndTheNextLogWorks() throws Exception {
		// The receive's first byte to the far end is 'C'; the second Log press stops it.
		name(logToNewFile(2), "x.bin");	// XModem-CRC, nobody sends
		assertArrayEquals(new byte[] { 'C' }, far.next(1, 5000));
		far.click(R.id.log);
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("Stop saving to file."), 5000));
		assertFalse(term.logging);

		// A zero-byte file then takes a UART log, showing the stop left the Log button ready.
		File file = Harness.file(dir, "next.txt", 0);
		assertUartLogTo(file, "more");
	}

	@Test
	public void withoutStorageTheLogButtonDoesNothing() {
		// setUp mounted storage; once it is removed, Log opens no dialog and logging stays off.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		far.click(R.id.log);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(term.logging);
	}
}

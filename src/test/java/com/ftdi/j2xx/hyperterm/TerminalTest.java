/*
 * Checks the main terminal screen: views present at start, Configure's serial settings, a missing
 * device, incoming data and the pause menu. It also checks typed text, echo, HEX input, the Enter,
 * Esc and Ctrl-C keys, and text size. setUp only builds Harness, so each test calls start, or open
 * when it needs the line; far.received() holds every byte the app wrote to the socket.
 */
package com.ftdi.j2xx.hyperterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
	Harness far;

	@Before
	public void setUp() throws Exception {
		far = new Harness();
	}

	@After
	public void tearDown() throws Exception {
		far.close();
	}

	String output() {
		return far.term.outputText.getText().toString();
	}

	boolean receivedBytes(int... expected) {
		byte[] bytes = new byte[expected.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) expected[i];
		// Waits up to 3 seconds for everything received so far to equal expected exactly, so an
		// extra byte fails the check as well as a missing one.
		return Harness.waitFor(() -> java.util.Arrays.equals(bytes, far.received()), 3000);
	}

	void type(String text) {
		far.term.inputText.setText(text);
		far.click(R.id.send);
	}

	/**
	 * Selects the options item with this id, then picks which from the list dialog it opens.
	 */
	void menu(int id, int which) {
		MenuItem item = shadowOf(far.term).getOptionsMenu().findItem(id);
		far.term.onOptionsItemSelected(item);
		Harness.choose(which);
	}

	@Test
	public void startShowsTheTerminal() {
		J2xxHyperTerm term = far.start();
		for (int id : new int[] { R.id.baudRate, R.id.dataBits, R.id.stopBits, R.id.parity, R.id.flowControl })
			assertTrue(term.findViewById(id) instanceof Spinner);
		for (int id : new int[] { R.id.configure, R.id.open, R.id.send, R.id.format, R.id.enter, R.id.esc,
				R.id.ctrlC, R.id.sendFile, R.id.log, R.id.input, R.id.output, R.id.status })
			assertNotNull(term.findViewById(id));
		// Start alone does not connect, although the Harness socket is listening; Configure later
		// moves the state on.
		assertEquals(DeviceState.DEV_NOT_CONNECT, term.getDeviceState());
	}

	@Test
	public void configureSendsTheChosenSettings() {
		J2xxHyperTerm term = far.start();
		assertTrue(ShadowToast.showedToast(
				"When using None Flow control option, please consider you know how data flow between the receiver and the transmitter."));
		((Spinner) term.findViewById(R.id.baudRate)).setSelection(9);
		((Spinner) term.findViewById(R.id.dataBits)).setSelection(1);
		((Spinner) term.findViewById(R.id.stopBits)).setSelection(1);
		((Spinner) term.findViewById(R.id.parity)).setSelection(2);
		((Spinner) term.findViewById(R.id.flowControl)).setSelection(3);
		// Idles before Configure so the spinner selections are settled when it reads them.
		Harness.idle();
		far.click(R.id.configure);

		assertEquals(DeviceState.DEV_CONFIG, term.getDeviceState());
		// Spinner positions map to values: baud 9 gives 115200, data bits 1 gives 7, stop bits 1
		// gives 2, parity 2 gives Even, flow control 3 gives XOFF/XON.
		assertEquals(115200, term.device.baudRate);
		assertEquals(7, term.device.dataBits);
		assertEquals(2, term.device.stopBits);
		assertEquals(2, term.device.parity);
		assertEquals(3, term.device.flowControl);
		assertEquals("Configured: 115200 baud, 7 data bits, 2 stop bits, parity Even, flow control XOFF/XON",
				far.status());
	}

	@Test
	public void withoutADeviceNothingIsSent() throws Exception {
		// With the listening socket closed, Configure reaches no device, so the state stays
		// unconnected and no key sends anything.
		far.server.close();
		J2xxHyperTerm term = far.start();
		far.click(R.id.configure);
		assertEquals(DeviceState.DEV_NOT_CONNECT, term.getDeviceState());
		term.inputText.setText("AT");
		for (int id : new int[] { R.id.send, R.id.enter, R.id.esc, R.id.ctrlC })
			far.click(id);
		// The typed text stays in the input box and the far end never accepted a connection.
		assertEquals("AT", term.inputText.getText().toString());
		assertEquals(null, far.socket);
	}

	@Test
	public void openShowsWhatComesInUnlessPaused() throws Exception {
		far.open();
		far.send("hello\r\n");
		assertTrue(Harness.waitFor(() -> output().equals("hello\r\n"), 3000));
		far.send("world");
		assertTrue(Harness.waitFor(() -> output().equals("hello\r\nworld"), 3000));

		menu(4, 1);	// Display Stream: Pause
		far.send("lost");
		// The sleep lets "lost" arrive while paused; it stays out of the output even after Resume.
		Thread.sleep(500);
		assertFalse(Harness.waitFor(() -> output().contains("lost"), 500));

		menu(4, 0);	// Resume
		far.send("again");
		assertTrue(Harness.waitFor(() -> output().equals("hello\r\nworldagain"), 3000));

		// two reads while the screen is busy: each shows once, in order
		far.send("one");
		// The sleeps keep the two strings as separate sends.
		Thread.sleep(300);
		far.send("two");
		Thread.sleep(300);
		assertTrue(output(), Harness.waitFor(() -> output().equals("hello\r\nworldagainonetwo"), 3000));
	}

	@Test
	public void typedTextIsSentAndEchoed() {
		far.open();
		type("");
		type("AT");
		// The exact match also proves the empty input sent no bytes; echo starts off, so nothing
		// is shown.
		assertTrue(receivedBytes(0x41, 0x54));
		assertEquals("", output());

		menu(5, 0);	// Echo: On
		assertEquals("Echo - On", shadowOf(far.term).getOptionsMenu().findItem(5).getTitle().toString());
		type("AT");
		assertTrue(receivedBytes(0x41, 0x54, 0x41, 0x54));
		// With echo on, the typed text is shown followed by a newline.
		assertEquals("AT\n", output());
	}

	@Test
	public void hexModeSendsTheBytesAndRefusesBadInput() {
		far.open();
		far.click(R.id.format);
		assertEquals("HEX", far.term.formatButton.getText().toString());
		type("ABC");
		assertEquals("Incorrect input for HEX format.\nIt should be 2 bytes for each HEX word.",
				ShadowToast.getTextOfLatestToast());
		type("ZZ");
		assertEquals("Incorrect input for HEX format.\nAllowed charater: 0~9, a~f and A~F",
				ShadowToast.getTextOfLatestToast());
		type("0D0A48");
		// Only these three bytes arrive, so both refused inputs sent nothing.
		assertTrue(receivedBytes(0x0D, 0x0A, 0x48));
	}

	@Test
	public void enterEscAndCtrlCSendTheirBytes() {
		far.open();
		far.click(R.id.enter);
		far.click(R.id.esc);
		far.click(R.id.ctrlC);
		// Each key sends one byte, in click order.
		assertTrue(receivedBytes(0x0D, 0x1B, 0x03));
	}

	@Test
	public void textSizeFromTheMenu() {
		far.start();
		// Menu item 3, sixth choice; text size needs no open line.
		menu(3, 5);
		assertEquals(20f, far.term.outputText.getTextSize(), 0.01f);
	}
}

package com.ftdi.j2xx.hyperterm;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of the start: J2xxHyperTerm with external storage mounted; presses Configure and
 * Open, then types each line of standard input and presses Send, printing the output view and the
 * status line after each.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSession {
	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		J2xxHyperTerm term = Robolectric.buildActivity(J2xxHyperTerm.class).setup().get();
		term.findViewById(R.id.configure).performClick();
		term.findViewById(R.id.open).performClick();
		Harness.waitFor(() -> false, 300);
		System.out.println("status: " + term.statusText.getText());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			term.inputText.setText(line);
			term.findViewById(R.id.send).performClick();
			Harness.waitFor(() -> false, 500);
			System.out.println("output: " + term.outputText.getText());
			System.out.println("status: " + term.statusText.getText());
		}
	}
}

/*
 * Runs SerialPortPesoReader against a scale script on the far end of a socat pseudo-terminal pair,
 * whose near end RXTX is told to offer as a serial port. Each test starts socat, builds a reader,
 * and after closePorts or a dropped link checks that no SerialReader thread is left running. The
 * tests cover handing weights to a listener and a formatted field, skipping a short reply, ending
 * when the link drops, and closing while the scale sends nothing.
 */
package es.brilezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Reads the stand-in scale (stubs/scale/scale.py) on a socat pseudo-terminal pair.
 */
public class SerialPortPesoReaderTest {

	/**
	 * Link the reader opens through RXTX; SCALE_END is the opposite end, where the scale side
	 * reads requests and writes replies.
	 */
	private static final String PORT = "/tmp/brilezo-ttyS90";

	private static final String SCALE_END = "/tmp/brilezo-scale";

	static Process socat() throws Exception {
		new File("/var/lock").mkdirs();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
				"pty,raw,echo=0,link=" + SCALE_END).inheritIO().start();
		// Waits up to 5 s for socat to create both links, since starting the process does not wait
		// for them.
		for (int i = 0; i < 50 && !(new File(PORT).exists() && new File(SCALE_END).exists()); i++) {
			Thread.sleep(100);
		}
		// Tells RXTX to offer the link in /tmp as a serial port.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
		return socat;
	}

	/** Waits up to 3 seconds for every reader thread to end. */
	static void assertReadersEnd() throws Exception {
		// Scans every live thread's stack up to 30 times, 100 ms apart, for a frame of a class
		// whose name ends in $SerialReader; if one is still found after the last scan, the test
		// fails.
		for (int i = 0; i < 30; i++) {
			boolean running = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					running |= e.getClassName().endsWith("$SerialReader");
			if (!running)
				return;
			Thread.sleep(100);
		}
		fail("a reader still runs");
	}

	@Test
	public void readsWeightFromScaleAndReleasesPort() throws Exception {
		Process socat = socat();
		Process scale = null;
		try {
			// The script is started on the far end and told to report 37.25.
			scale = new ProcessBuilder("python3", "stubs/scale/scale.py", SCALE_END, "37.25")
					.inheritIO().start();

			final float[] heard = new float[1];
			// A count of 2 waits for a second reading, which by the comment below means the first
			// has already been handed to the field.
			final CountDownLatch latch = new CountDownLatch(2);
			JFormattedTextField field = new JFormattedTextField();
			SerialPortPesoReader reader = new SerialPortPesoReader(
					new SerialPortPesoReader.PesoListener() {
						public void onPeso(float peso) {
							heard[0] = peso;
							latch.countDown();
						}
					}, field);
			// The field is set after the listener, on the event thread: by the second reading the
			// first has been handed to it.
			assertTrue("no weight heard", latch.await(10, TimeUnit.SECONDS));
			assertEquals(37.25f, heard[0], 0f);
			assertEquals(37.25f, reader.getPeso(), 0f);
			// This empty task runs after any field update already queued on the event thread, so
			// the field's value can be read afterwards.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			assertEquals(Float.valueOf(37.25f), field.getValue());

			reader.closePorts();
			assertReadersEnd();
			// Opening the port again within 2 s is expected to work only once closePorts has
			// released it.
			CommPort again = CommPortIdentifier.getPortIdentifier(PORT).open("test", 2000);
			again.close();
		} finally {
			if (scale != null) {
				scale.destroy();
			}
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void shortReplyIsSkippedAndDisconnectEndsReader() throws Exception {
		Process socat = socat();
		RandomAccessFile scale = new RandomAccessFile(SCALE_END, "rw");
		try {
			final List<Float> heard = Collections.synchronizedList(new ArrayList<Float>());
			SerialPortPesoReader reader = new SerialPortPesoReader(
					new SerialPortPesoReader.PesoListener() {
						public void onPeso(float peso) {
							heard.add(peso);
						}
					});
			// A short reply between two whole ones: none of its bytes make a weight.
			assertEquals('$', scale.read());
			for (String reply : new String[] { "ST   37.25\r\n", "ST   4", "ST   41.50\r\n" }) {
				scale.write(reply.getBytes());
				Thread.sleep(500);
			}
			// Only the two whole replies give weights, 37.25 and 41.5; comparing sets ignores the
			// order and any repeats of readings.
			assertEquals(new HashSet<Float>(Arrays.asList(37.25f, 41.5f)), new HashSet<Float>(heard));

			// Killing socat closes the pseudo-terminal, which must end the reader thread by itself
			// before closePorts is called.
			socat.destroy();
			socat.waitFor();
			assertReadersEnd();
			reader.closePorts();
		} finally {
			// socat is destroyed again here in case an assertion failed before the earlier
			// destroy.
			scale.close();
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void closingWhileTheScaleIsSilentReturns() throws Exception {
		Process socat = socat();
		try {
			final SerialPortPesoReader reader = new SerialPortPesoReader(
					(SerialPortPesoReader.PesoListener) null);
			// Gives the reader 300 ms to open the port, where its requests go unanswered.
			Thread.sleep(300);
			// closePorts runs on its own thread, so a hang shows up as a thread still alive after
			// the 3 s join instead of blocking the test.
			Thread closing = new Thread() {
				public void run() {
					reader.closePorts();
				}
			};
			closing.start();
			closing.join(3000);
			assertFalse("closePorts waits for a reply", closing.isAlive());
			assertReadersEnd();
		} finally {
			socat.destroy();
			socat.waitFor();
		}
	}
}

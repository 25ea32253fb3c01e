package es.brilezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFormattedTextField;

import org.junit.Test;

/**
 * Reads the stand-in scale (stubs/scale/scale.py) on a socat pseudo-terminal pair.
 */
public class SerialPortPesoReaderTest {

	private static final String PORT = "/tmp/brilezo-ttyS90";

	private static final String SCALE_END = "/tmp/brilezo-scale";

	@Test
	public void readsWeightFromScaleAndReleasesPort() throws Exception {
		new File("/var/lock").mkdirs();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
				"pty,raw,echo=0,link=" + SCALE_END).inheritIO().start();
		Process scale = null;
		try {
			for (int i = 0; i < 50 && !(new File(PORT).exists() && new File(SCALE_END).exists()); i++) {
				Thread.sleep(100);
			}
			scale = new ProcessBuilder("python3", "stubs/scale/scale.py", SCALE_END, "37.25")
					.inheritIO().start();
			System.setProperty("gnu.io.rxtx.SerialPorts", PORT);

			final float[] heard = new float[1];
			final CountDownLatch latch = new CountDownLatch(2);
			JFormattedTextField field = new JFormattedTextField();
			SerialPortPesoReader reader = new SerialPortPesoReader(
					new SerialPortPesoReader.PesoListener() {
						public void onPeso(float peso) {
							heard[0] = peso;
							latch.countDown();
						}
					}, field);
			// The field is set after the listener: by the second reading the first has reached it.
			assertTrue("no weight heard", latch.await(10, TimeUnit.SECONDS));
			assertEquals(37.25f, heard[0], 0f);
			assertEquals(37.25f, reader.getPeso(), 0f);
			assertEquals(Float.valueOf(37.25f), field.getValue());

			reader.closePorts();
			CommPort again = CommPortIdentifier.getPortIdentifier(PORT).open("test", 2000);
			again.close();
		} finally {
			if (scale != null) {
				scale.destroy();
			}
			socat.destroy();
		}
	}
}

package es.brilezo.util;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serial port reader for weight devices
 *
 */
public class SerialPortPesoReader {

	private static final Logger log = LoggerFactory
			.getLogger(SerialPortPesoReader.class);

	/**
	 * Last weight read. One reader thread per open port writes it through the synchronized setter.
	 */
	public transient float peso;

	private PesoListener listener;

	private JFormattedTextField pesoField;

	private List<CommPort> openPorts = Collections
			.synchronizedList(new ArrayList<CommPort>());

	private volatile boolean closed;

	public synchronized void setPeso(float peso) {
		this.peso = peso;
	}

	public synchronized float getPeso() {
		return peso;
	}

	/**
	 * Constructor with the weight field
	 * 
	 * @param pesoField
	 */
	public SerialPortPesoReader(JFormattedTextField pesoField) {
		this(null, pesoField);
	}

	/**
	 * Constructor with a listener
	 * 
	 * @param listener
	 */
	public SerialPortPesoReader(PesoListener listener) {
		this(listener, null);
	}

	/**
	 * Constructor with both
	 * 
	 * @param listener
	 * @param pesoField
	 */
	public SerialPortPesoReader(PesoListener listener,
			JFormattedTextField pesoField) {
		this.listener = listener;
		this.pesoField = pesoField;
		log.info("Serial port peso reader. listener = " + listener);
		log.info("Serial port peso reader. pesofield = " + pesoField);
		// Connection failures are logged and swallowed. The object is still built, possibly with
		// no open ports.
		try {
			log.info("Serial port peso reader Cconnecting ");
			connect();
			log.info("Serial port peso reader connected ");
		} catch (Throwable t) {
			t.printStackTrace();
			log.error("error connecting to serial port", t);
			System.err.println("Error Puerto serie");
		}
	}

	void connect() throws Exception {

		// A new hook is added on every connect call. At JVM exit it closes every port this reader
		// opened.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				log.info("Registering shutdown hook");
				closePorts();
				log.info("shutdown hook registered");
			}

		});

		log.info("CommPortIdentifier.getPortIdentifiers()");
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {

			CommPortIdentifier portId = (CommPortIdentifier) portList
					.nextElement();

			log.info("portId " + portId.getName() + " " + portId.getPortType());

			try {
				// Every serial port that is not already owned is opened. Each one gets its own
				// reader thread.
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {

					if (portId.isCurrentlyOwned()) {
						log.info("Error: Port is currently in use");

					} else {
						System.out.println("Opening port " + portId.getName());
						// Waits up to 2000 ms for the port. The class name is recorded as the
						// owner.
						CommPort commPort = portId.open(this.getClass()
								.getName(), 2000);

						// Recorded before configuring, so closePorts also closes a port whose
						// setup then fails.
						openPorts.add(commPort);

						SerialPort serialPort = (SerialPort) commPort;
						// 9600 baud, 8 data bits, 1 stop bit, no parity. A read gives up after a
						// second without an answer, so closing the port never waits on it for longer.
						serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
								SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
						serialPort.enableReceiveTimeout(1000);

						InputStream in = serialPort.getInputStream();
						OutputStream out = serialPort.getOutputStream();

						(new Thread(new SerialReader(in, out, commPort))).start();

						log.info("Opened ports " + openPorts);
					}
				}

			} catch (PortInUseException piue) {
				log.error("Error opening port:" + portId.getName()
						+ " currentOwner " + piue.currentOwner);
			} catch (Throwable t) {
				t.printStackTrace();
				log.error("Error opening port:" + portId.getName()
						+ " currentOwner " + portId.getCurrentOwner(), t);
			}
		}

	}

	/**
	 * Close all ports and end their readers
	 */
	public void closePorts() {

		log.info("Closing ports " + openPorts);
		closed = true;
		// A failure closing one port does not stop the others from being closed.
		for (CommPort cp : openPorts) {
			try {
				cp.close();
			} catch (Throwable t) {
				t.printStackTrace(System.err);
				log.error("error closing port", t);
			}
		}
	}

	public void finalize() {
		closePorts();
	}

	/**
	 * Serial port reader
	 *
	 */
	public class SerialReader implements Runnable {

		private InputStream in;

		private OutputStream out;

		private CommPort commPort;

		public SerialReader(InputStream in, OutputStream out, CommPort commPort) {
			this.in = in;
			this.out = out;
			this.commPort = commPort;
		}

		public void run() {
			byte[] buffer = new byte[12];
			int len = -1;
			System.out.println("Reader started on port " + commPort.getName());
			// Runs until the ports are closed. A write or read error is printed and ends the reader.
			while (!closed)  {
				try {

					// Each cycle writes "$" and then reads up to 12 bytes.
					out.write("$".getBytes());
					len = this.in.read(buffer);
					// Bytes 2 to 9 are decoded when this read got them, then trimmed. For example,
					// " 12.50 " becomes 12.50. A shorter read decodes as empty and is skipped.
					String s = len < 10 ? "" : new String(buffer, 2, 8);
					s = s.trim();

						// About one cycle in 100 prints the raw reply.
						if (Math.random() < 0.01) {
							System.out.println("len= " + len + " bytes");
							System.out.println("Buffer: " + Arrays.toString(buffer));
							System.out.println("String: " + s);
						}

						try {
							// An unparseable reply is printed and skipped. The weight, listener
							// and field keep their previous values.
							final float f = Float.parseFloat(s);
							setPeso(f);

							// The listener is called on this reader thread, the field is updated
							// on the Swing event thread.
							if (listener != null) {
								listener.onPeso(f);
							}

							if (pesoField != null) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										pesoField.setValue(new Float(f));
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Could not parse peso " + s);

						}

						try {
							// At most about ten readings per second per port, plus the time spent
							// reading.
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

		}
	}

	/**
	 * Weight listener interface
	 */
	public interface PesoListener {
		void onPeso(float peso);
	}

}

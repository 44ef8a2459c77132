package fi.dallatra.ape.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Keeps a serial port (RFCOMM SPP) connection to one Bluetooth device, the receipt printer. A
 * background thread connects, then watches the link by reading from it, and after a loss or a
 * failed attempt tries again after a pause. send() writes under one lock, so bytes reach the
 * device in call order. None of the methods throw; errors are logged.
 */
public class BluetoothService {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final long RECONNECT_DELAY_MS = 5000;

	private final Logger log = Logger.getLogger("BluetoothService");
	private final String name;

	private final Object writeLock = new Object();
	// Bytes sent while not connected. They are written right after the next connect, so a send
	// straight after start() is not lost, and dropped when that attempt fails.
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private OutputStream out;
	private volatile BluetoothSocket socket;
	private volatile boolean connected = false;
	private volatile boolean closed = false;
	private volatile Thread thread;

	public BluetoothService(String name) {
		this.name = name;
	}

	/**
	 * Starts the connection thread for the device with the given MAC address. Without Bluetooth
	 * or with a malformed address nothing is started and the service stays disconnected.
	 */
	public synchronized void start(String macAddress) {
		if (thread != null || closed) {
			log.warn(name + ": already started or closed");
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			log.error(name + ": no Bluetooth on this device");
			return;
		}
		final BluetoothDevice device;
		try {
			device = adapter.getRemoteDevice(macAddress);
		} catch (IllegalArgumentException e) {
			log.error(name + ": bad address " + macAddress);
			return;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runConnection(device);
			}
		}, "BluetoothService-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	private void runConnection(BluetoothDevice device) {
		byte[] buf = new byte[256];
		while (!closed) {
			BluetoothSocket s = null;
			try {
				s = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket = s;
				if (closed)
					break;
				s.connect();
				InputStream in = s.getInputStream();
				synchronized (writeLock) {
					out = s.getOutputStream();
					if (pending.size() > 0) {
						out.write(pending.toByteArray());
						out.flush();
						pending.reset();
					}
					connected = true;
				}
				log.info(name + ": connected to " + device.getAddress());
				// Whatever the device sends back is not used. read() ends with -1 or an
				// IOException when the link is lost or the socket is closed.
				while (!closed && in.read(buf) >= 0) {
				}
			} catch (IOException | SecurityException e) {
				if (!closed)
					log.warn(name + ": connection failed or lost: " + e.getMessage());
			}
			disconnect(s);
			synchronized (writeLock) {
				if (pending.size() > 0)
					log.warn(name + ": dropped " + pending.size() + " unsent bytes");
				pending.reset();
			}
			if (!closed) {
				try {
					Thread.sleep(RECONNECT_DELAY_MS);
				} catch (InterruptedException e) {
					// close() interrupts the pause; the loop condition ends the thread.
				}
			}
		}
		log.debug(name + ": connection thread ended");
	}

	private void disconnect(BluetoothSocket s) {
		synchronized (writeLock) {
			connected = false;
			out = null;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				log.debug(name + ": close: " + e.getMessage());
			}
		}
	}

	/**
	 * Stops the connection thread and closes the socket. Safe to call more than once.
	 */
	public synchronized void close() {
		closed = true;
		if (thread != null)
			thread.interrupt();
		disconnect(socket);
	}

	public boolean isEndPointConnected() {
		return connected;
	}

	/**
	 * Writes the bytes as they are. A write failure is logged and marks the link lost; the
	 * connection thread then reconnects.
	 */
	public void send(byte[] data) {
		synchronized (writeLock) {
			// Never started (no printer chosen) or closed: nothing to send to.
			if (closed || thread == null)
				return;
			if (!connected) {
				pending.write(data, 0, data.length);
				return;
			}
			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				log.error(name + ": send failed: " + e.getMessage());
				connected = false;
				out = null;
				try {
					// Closing the socket ends the connection thread's read, so it reconnects.
					socket.close();
				} catch (IOException e2) {
					log.debug(name + ": close: " + e2.getMessage());
				}
			}
		}
	}
}

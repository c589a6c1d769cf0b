/*
 * Polls the Modbus device on one background thread and passes the results to registered listeners.
 * The thread starts when the class loads and loops forever, sleeping 150 ms per cycle. Calling
 * start or stop only flips a flag, so while stopped the thread reports DISCONNECTED every cycle
 * instead of reading. Each successful read delivers a filled Values before reporting CONNECTED.
 * Any exception, including one thrown by a listener, reports ERROR.
 */
package fr.dorlalix.marina.serial;

import fr.dorlalix.marina.model.Values;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DaemonReader implements Runnable {

	public static enum STATUS {
		DISCONNECTED, CONNECTED, ERROR
	}

	private static final DaemonReader mInstance = new DaemonReader();

	private volatile boolean mRun = false;
	private final Thread mThread = new Thread(this, "Modbus");
	private final List<IModbusListener> mListeners = new ArrayList<IModbusListener>();
	private STATUS mStatus = STATUS.DISCONNECTED;

	public static DaemonReader getInstance() {
		return mInstance;
	}

	public boolean isRunning() {
		return mRun;
	}

	/**
	 * Runs on the polling thread while holding the list lock, so a callback must not add or remove
	 * listeners, or the iteration fails.
	 */
	private void fireStatusChanged() {
		synchronized (mListeners) {
			for (IModbusListener l : mListeners) {
				l.statusChanged(mStatus);
			}
		}
	}

	private void fireReadedValues(Values data) {
		synchronized (mListeners) {
			for (IModbusListener l : mListeners) {
				l.statusReadedValues(data);
			}
		}
	}

	public void addListener(IModbusListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(IModbusListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private DaemonReader() {
		// Daemon, so the endless loop does not keep the JVM alive.
		mThread.setDaemon(true);
		mThread.start();
	}

	public void start() {
		mRun = true;
	}

	public void stop() {
		mRun = false;
	}

	public void run() {
		final ModbusHelper modbus = ModbusHelper.getInstance();
		while (true) {
					
			try {
				
				if(mRun) {
					Values values = new Values();
					ByteBuffer data = modbus.readMetrics();
					values.fillMetrics(data);
					fireReadedValues(values);
					mStatus = STATUS.CONNECTED;
					
					fireStatusChanged();
				
				} else {
					mStatus = STATUS.DISCONNECTED;
					fireStatusChanged();
				}
			} catch (Exception e) {
				mStatus = STATUS.ERROR;
				fireStatusChanged();
			} finally {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

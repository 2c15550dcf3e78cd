package com.cyroria.cms50f;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cyroria.common.AppConstants;
import com.valberia.jar.cms50f_bt.DeviceCommand;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Description:This class is used to create a connection to a Bluetooth device 
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
@SuppressLint("NewApi")
public class BluetoothChatService {
	/**
	 * TAG is shared by the direct Log calls and by LogI/LogE.
	 */
	private static final String TAG = "BluetoothChatService";
	
	/**
	 * Set while a connect attempt runs; cleared by the thread itself once the socket connects.
	 */
	private BeginConnectThread mBeginConnectThread;//Start the connection thread
	private BluetoothSocket mSocket;
	private ConnectedThread mConnectedThread;//The thread that has been connected
	/**
	 * The standard Serial Port Profile UUID, passed to createRfcommSocketToServiceRecord.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//The UUID of a serial port
	private String mfunction = "";

	private CallBack mCallBack;//The callback

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTING = 2;

	/**
	 * Every change goes through setState so it is logged and made under the lock.
	 */
	private int mState = STATE_NONE;

	/**
	 * Constructor, preparing new BluetoothChat session.
	 * 
	 * @param context
	 *            The UI Activity Context
	 * @param cb
	 *            The callback that receives the device data
	 * @param function
	 *            The requested operation ("settime", "delete" or "data")
	 */
	public BluetoothChatService(Context context, CallBack cb, String function) {
		mCallBack = cb;
		mfunction = function;
	}

	/**
	 * Dropping a thread reference does not stop that thread; a running ConnectedThread ends only
	 * when its read throws, which closeSocket here causes.
	 */
	public synchronized void init() {
		Log.d(TAG, "start");

		if (mBeginConnectThread != null) {
			mBeginConnectThread = null;
		}
		if (mConnectedThread != null) {
			closeSocket();
			mConnectedThread = null;
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device) {

		LogI("connect to: " + device);

		// A pending attempt's socket is closed before a new attempt's socket replaces mSocket.
		if (mState == STATE_CONNECTING) {
			if (mBeginConnectThread != null) {
				closeSocket();
				mBeginConnectThread = null;
			}
		}

		if (mConnectedThread != null) {
			closeSocket();
			mConnectedThread = null;
		}

		mBeginConnectThread = new BeginConnectThread(device);
		mBeginConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Start ConnectedThread  manage Bluetooth connection
	 * @param socket The BluetoothSocket
	 * @param device The BluetoothDevice
	 */
	public synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device, String function) {
		Log.d(TAG, "connected");

		// BeginConnectThread clears this field before calling here; otherwise this close would
		// shut the socket that was just connected.
		if (mBeginConnectThread != null) {
			closeSocket();
			mBeginConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread = null;
		}

		
		mConnectedThread = new ConnectedThread(socket, function);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Both failure paths return to STATE_LISTEN so connect() can be called again. A lost
	 * connection that stop(), init() or connect() has already dropped leaves the state alone.
	 */
	private void connectionFailed() {
		BluetoothChatService.this.setState(STATE_LISTEN);
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread == thread)
			BluetoothChatService.this.setState(STATE_LISTEN);
	}

	/**
	 * Closing the socket makes a blocked read in ConnectedThread throw, which ends its loop.
	 */
	private void closeSocket() {
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (Exception e) {
			LogE("Close the socket exception");
		}
	}

	//Description:To stop all threads
	public synchronized void stop() {
		Log.d(TAG, "stop");

		if (mBeginConnectThread != null) {
			mBeginConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread = null;
		}
		// The socket is closed after the references are dropped; this is what ends a running
		// ConnectedThread.
		closeSocket();
		setState(STATE_NONE);
	}

	/**
	 * Description:After the successful connection has been a connected thread to maintain
	 *
	 */
	private class ConnectedThread extends Thread {
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket, String function) {
			Log.d(TAG, "create ConnectedThread");
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();

				Log.i(TAG, "send verify time command");
				// The first command is sent as soon as the streams exist. "settime" and "data"
				// both start with SET_DATE; "delete" sends DEL_ALL_DATA; any other value sends
				// nothing.
				if (mfunction.equalsIgnoreCase("settime")) {
					tmpOut.write(DeviceCommand.SET_DATE());
				} else if (mfunction.equalsIgnoreCase("delete")) {
					tmpOut.write(DeviceCommand.DEL_ALL_DATA());
				} else if (mfunction.equalsIgnoreCase("data")) {
					tmpOut.write(DeviceCommand.SET_DATE());
				}

			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			// This assignment comes after the command choice, which uses the value set by the
			// outer constructor.
			mfunction = function;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			int bytes;
			// Keep listening to the InputStream while connected
			while (true) {
				try {
					byte[] buffer = null;

					// For "settime" and "delete", a fresh command array only serves as a receive
					// buffer of that length.
					if (mfunction.equalsIgnoreCase("settime")) {
						buffer = DeviceCommand.SET_DATE();
					} else if (mfunction.equalsIgnoreCase("delete")) {
						buffer = DeviceCommand.DEL_ALL_DATA();
					} else if (mfunction.equalsIgnoreCase("data")) {
						// Sized to the bytes already buffered, so it can be zero-length.
						buffer = new byte[mmInStream.available()];
					}
					// Any other function value leaves buffer null; the read then throws, and the
					// generic catch ends the loop as a lost connection.
					bytes = mmInStream.read(buffer);
					// bytes, not buffer.length, tells ReceiveData how much was actually read.
					if (buffer.length > 0)
						mCallBack.m_mtbuf.write(buffer, bytes, mmOutStream);

				} catch (IOException e) {
					LogE("disconnected");
					if (mmInStream != null) {
						try {
							mmInStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					BluetoothChatService.this.connectionLost(this);
					break;
				} catch (Exception e) {
					LogE("disconnected");
					if (mmInStream != null) {
						try {
							mmInStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					BluetoothChatService.this.connectionLost(this);
					break;
				}
			}
		}

	}

	/**
	 * Start the connection thread
	 */
	private class BeginConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private final BluetoothSocket mmSocket;

		public BeginConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			try {
				tmp = device
						.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				LogE("create() failed");
			}
			// Also stored in the outer field so closeSocket() can reach it; it stays null if
			// creation failed.
			mSocket = tmp;
			mmSocket = tmp;
		}

		public void run() {
			LogI("BEGIN mConnectThread");
			setName("ConnectThread");

			try {
				// Blocks until the device accepts the connection or the attempt fails. A socket
				// that could not be created fails here too.
				mmSocket.connect();
			} catch (Exception e) {

				e.printStackTrace();
				// On failure: state goes to LISTEN, the socket is closed, subscribers get
				// "Connection Failed", and init() clears the thread references. An attempt that
				// stop() or a newer connect() has dropped ends quietly.
				synchronized (BluetoothChatService.this) {
					if (mBeginConnectThread != this)
						return;
					connectionFailed();
					closeSocket();
					EventBus.getDefault().post("Connection Failed");
					init();
				}
				return;
			}
			// Cleared under the service lock before connected() runs, so connected() does not
			// close this socket. A dropped attempt does not go on.
			synchronized (BluetoothChatService.this) {
				if (mBeginConnectThread != this)
					return;
				mBeginConnectThread = null;

				connected(mmSocket, mmDevice, mfunction);
			}
		}
	}

	/**
	 * Logs only when AppConstants.mTestFlag is set.
	 */
	public void LogI(String msg) {
		if (AppConstants.mTestFlag)
			Log.i(TAG, msg);
	}

	public void LogE(String msg) {
		if (AppConstants.mTestFlag)
			Log.e(TAG, msg);
	}
}

/*
 * Manages a Bluetooth oximeter. The screen lists device names from the server, shows a live clock,
 * and can set the device's clock or erase its memory. onResume starts discovery, and the receiver
 * stores the last device whose name contains "SpO202". Each button opens a progress dialog and
 * calls connectDevice with an action string, which builds a new chat service for that action and
 * connects. The result comes back as an EventBus string that closes the dialog and shows a toast.
 * The server request for the list is sent once in onCreate, and onTaskCompleted fills the spinner
 * from the reply. onDestroy cancels the clock timer and releases Bluetooth.
 */
package com.cyroria;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.cms50f.BluetoothChatService;
import com.cyroria.cms50f.CallBack;
import com.cyroria.cms50f.ICallBack;
import com.cyroria.cms50f.ReceiveData;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;
import com.valberia.jar.cms50f_bt.DevicePackManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageDeviceActivity extends BaseActivity implements
		OnTaskCompleted, ICallBack {

	Context context = this;
	ProgressDialog myDialog;
	SessionManager session;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothChatService mChatService;
	/**
	 * Empty until discovery matches a device, so both buttons show the no-device toast before
	 * then.
	 */
	private String mDeviceAddress = "";
	private String mDeviceName = "";
	private CallBack call;
	Button clear_memory_btn, set_date_btn;
	Spinner device_name_value;
	TextView date_time_value;
	/**
	 * Kept in a field so onDestroy can cancel the clock.
	 */
	CountDownTimer newtimer;

	public ReceiveData m_mtbuf = new ReceiveData();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_device);

		set();
		findViewById(R.id.aboutViewButton).setVisibility(View.INVISIBLE);
		CommonFont.setfont(context, findViewById(R.id.container));

		TextView headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(getResources().getString(
				R.string.title_activity_manage_devices));
		device_name_value = (Spinner) findViewById(R.id.device_name_value);
		date_time_value = (TextView) findViewById(R.id.date_time_value);
		set_date_btn = (Button) findViewById(R.id.set_date_btn);
		clear_memory_btn = (Button) findViewById(R.id.clear_memory_btn);

		// Refreshes the displayed clock every second
		newtimer = new CountDownTimer(1000000000, 1000)
		{
			public void onTick(long millisUntilFinished) {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat(
						"MM-dd-yyyy hh:mm:ss a");
				String formattedDate = df.format(c.getTime());
				date_time_value.setText(formattedDate);
			}

			public void onFinish() {
			}
		}.start();
		// This is the only background task started here, so onTaskCompleted treats every result as
		// this device list.
		BackgroundTask bg = new BackgroundTask(context, "Manage_Device");
		bg.execute("",
				"{'Obj':{'Token':'GETMANAGEDEVICES'}}");
		EventBus.getDefault().register(this);

		set_date_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeviceName.contains("SpO202")) {
					progress("Setting Date & Time...");
					// The "settime" action is fixed into the new chat service. Success arrives as
					// the "SetDate" event.
					connectDevice("settime");
				} else
					ApiCalls.setToast(ManageDeviceActivity.this,
							"No Device Found. Please connect the device.");
			}
		});
		clear_memory_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeviceName.contains("SpO202")) {
					progress("Deleting all datas...");
					// Success for "delete" arrives as an event starting with "DeleteAll".
					connectDevice("delete");
				} else
					ApiCalls.setToast(ManageDeviceActivity.this,
							"No Device Found. Please connect the device.");
			}
		});

	}

	/**
	 * Any earlier chat service is stopped and replaced by one for maction.
	 */
	private void initData(String maction) {
		if (m_mtbuf == null) {
			m_mtbuf = new ReceiveData();
		}
		if (m_mtbuf.getmDevicePackManager() == null) {
			m_mtbuf.setmDevicePackManager(new DevicePackManager());
		}
		if (call == null) {
			call = new CallBack(m_mtbuf, this);
		}
		if (mChatService != null) {
			mChatService.stop();
		}
		// The action is fixed when the service is constructed, so each request needs a service of
		// its own.
		mChatService = new BluetoothChatService(this, call, maction);
	}

	@Override
	protected void onResume() {
		super.onResume();
		addBroadcastReceiver();
		startSearch();
	}

	/*
	 * Registers the Bluetooth discovery receiver.
	 */
	private void addBroadcastReceiver() {
		IntentFilter intent = new IntentFilter();

		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before startSearch so results from the scan are caught.
		registerReceiver(mBluetoothReceiver, intent);

	}

	private void startSearch() {
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// enable() returns before the adapter is on. The receiver's STATE_ON branch starts
		// discovery again once it is.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			Log.e("", "Turning on Bluetooth...");
		}
		mBluetoothAdapter.startDiscovery();

		Log.e("", "Start scanning the device...");
	}

	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String address = device.getAddress();
				String name = device.getName();
				// Devices without a name or address are skipped.
				if (address != null && name != null) {

					if (device.getName().contains("SpO202")) {
						// A later match overwrites an earlier one, so the last device found is the
						// one used.
						mDeviceAddress = address;
						mDeviceName = name;

					}

				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Resume scanning once Bluetooth has been switched on
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					mBluetoothAdapter.startDiscovery();

				}
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Stops the scan, clears the address, stops the chat service and unregisters the receiver, in
	 * that order.
	 */
	private void close() {
		mBluetoothAdapter.cancelDiscovery();
		mDeviceAddress = "";
		disConnectDevice();
		unregister();
	}

	private void unregister() {
		try {
			if (mBluetoothReceiver != null) {
				// Catches the exception that unregisterReceiver throws when the receiver is not
				// registered.
				unregisterReceiver(mBluetoothReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Cancelling the timer stops onTick from updating the text view after the screen is gone.
		newtimer.cancel();
		close();
	}

	/*
	 * Connects to the found oximeter and sends it the given request.
	 */
	private void connectDevice(String maction) {

		// initData stops the previous service and creates a new one, so the stop call below acts
		// on the new service before init and connect.
		initData(maction);
		if (mChatService != null) {
			mChatService.stop();
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(mDeviceAddress);

		Log.e("", "To start connecting the device");

		mChatService.init();
		mChatService.connect(device);

	}

	private void disConnectDevice() {
		Log.e("", "Call the disConnectDevice method");

		try {

			// Clears the pack manager, and initData restores it on the next request.
			m_mtbuf.setmDevicePackManager(null);
			if (mChatService != null) {
				mChatService.stop();
			}

		} catch (Exception e) {

		}
	}

	@Override
	public void call() {

	}

	public void progress(String msg) {
		// Each call creates a new dialog, and the field keeps only the latest one for the event
		// handler to dismiss.
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(msg);
		myDialog.setCancelable(false);
		myDialog.show();
	}

	public void onEventMainThread(String str) {

		// "Connection Failed" is matched ignoring case, "SetDate" must match exactly, and
		// "DeleteAll" only needs to start the string. Any other string leaves the progress dialog
		// open.
		if (str.equalsIgnoreCase("Connection Failed")) {
			if (myDialog != null)
				myDialog.dismiss();
			ApiCalls.setToast(this,
					"Connection Lost. Please try again or restart the device.");
		} else if ("SetDate".equals(str)) {
			if (myDialog != null)
				myDialog.dismiss();
			ApiCalls.setToast(this, "Synchronization time is changed");

		} else if (str.startsWith("DeleteAll")) {
			if (myDialog != null)
				myDialog.dismiss();
			ApiCalls.setToast(this, "All datas are deleted");

		}

	}

	@Override
	public void onTaskCompleted(String values, String key) {

		Log.e("GETMANAGEDEVICES", values);
		ArrayList<String> device_arr = new ArrayList<>();
		try {

			JSONObject objGetMethodjsObj = new JSONObject(values);
			JSONArray objAPIjsarr = objGetMethodjsObj.getJSONArray("objAPI");
			for (int i = 0; i < objAPIjsarr.length(); i++) {
				JSONObject objReqjsObj = objAPIjsarr.getJSONObject(i);

				device_arr.add(objReqjsObj.getString("DeviceName"));
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, device_arr);
			device_name_value.setAdapter(adapter);

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

}

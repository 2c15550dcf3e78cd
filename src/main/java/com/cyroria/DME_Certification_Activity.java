/*
 * Runs a certification screen that finds a nearby oximeter over Bluetooth, reads its stored data
 * and uploads it. onResume registers a discovery receiver and starts a scan. The receiver saves
 * the name and address of each found device whose name contains "SpO202". The accept button reads
 * these fields and either posts an interval-time request or connects to the saved device. Device
 * results arrive as EventBus string events in onEventMainThread, and data payloads are wrapped in
 * JSON and uploaded. onTaskCompleted passes any response on to Upload_OximeterActivity. initData
 * must run before any connect, because it builds the buffer, callback and chat service that the
 * connection uses.
 */
package com.cyroria;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.cms50f.BluetoothChatService;
import com.cyroria.cms50f.CallBack;
import com.cyroria.cms50f.ICallBack;
import com.cyroria.cms50f.ReceiveData;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;
import com.valberia.jar.cms50f_bt.DevicePackManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DME_Certification_Activity extends ParentActivity implements
		OnTaskCompleted, ICallBack {
	Context context = this;
	ProgressDialog myDialog;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothChatService mChatService;
	/**
	 * Stays empty until discovery finds a matching device, so the button's contains checks fail
	 * and it shows the no-device toast.
	 */
	private String mDeviceAddress = "";
	private String mDeviceName = "";
	private CallBack call;
	SessionManager session;
	/**
	 * Device and StudyID come from intent extras in initUI, and UserID comes from the session, so
	 * all of them are set before the button or an upload can use them.
	 */
	String Device, StudyID, UserID ,to;
	String id;
	boolean isAOB;

	/**
	 * Buffer shared with CallBack. disConnectDevice clears its pack manager and initData puts a
	 * new one back.
	 */
	public ReceiveData m_mtbuf = new ReceiveData();

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dme__certification);

		session = new SessionManager(context);
		HashMap<String, String> user = session.getUserDetails();

		UserID = user.get("UserID");
		
		to = getIntent().getStringExtra("to_str");
		 id=getIntent().getStringExtra("id_str");
		 
		 // The default of true means the dialog appears only when the caller passes false.
		 isAOB = getIntent().getBooleanExtra("isAOB", true);
		 if(!isAOB)
		 {
			 // The dialog appears over the screen built below. "Go Back" finishes the activity,
			 // and "Skip" only dismisses the dialog and leaves the screen usable.
			 showConfirmationDialog();
		 }
		 

		initUI();
		initData();

		// Registering subscribes onEventMainThread to the String events posted while the device is
		// read.
		EventBus.getDefault().register(this);
	}
	
	public void showConfirmationDialog(){

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		   builder.setMessage(getResources().getString(R.string.esign_aob_alert))
		          .setCancelable(false)
		          .setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
			              public void onClick(final DialogInterface dialog, final int id) {
			                  finish();
			              }
			          })
		          .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, final int id) {
		                   dialog.cancel();
		              }
		          });
		   final AlertDialog alert = builder.create();
		   alert.show();

	}

	private void initUI() {
		// Inflates the layout again, so every view looked up below comes from this second
		// inflation.
		setContentView(R.layout.activity_dme__certification);
		findViewById(R.id.menuViewButton).setVisibility(View.INVISIBLE);
		CommonFont.setfont(context, findViewById(R.id.container));

		TextView headerText = (TextView) findViewById(R.id.tv_header);
		Button accept_next_btn = (Button) findViewById(R.id.accept_next_btn);

		headerText.setText(getIntent().getStringExtra(AppConstants.TO));
		StudyID = getIntent().getStringExtra(AppConstants.URL);
		Device = getIntent().getStringExtra(AppConstants.DEVICE);
		
		accept_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mDeviceName is written only by the discovery receiver. While it is empty,
				// neither name check matches and the toast is shown.
				if (mDeviceName.contains("Nonin")) {
					
					// Builds a body of the form
					// {"Obj":{"Devicetype":Device,"Token":"SETINTERVALTIME"}}.
					JSONObject jsonObject = new JSONObject();
					JSONObject jsonObject_request = new JSONObject();
					try {
						jsonObject.put("Devicetype", Device);
						jsonObject.put("Token", "SETINTERVALTIME");
						 jsonObject_request.put("Obj", jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					BackgroundTask bg = new BackgroundTask(context,
							"Interval_time");
					bg.execute("", jsonObject_request.toString());
			
					
				} else if (mDeviceName.contains("SpO202")) {
					connectDevice();
				}

				else
					ApiCalls.setToast(DME_Certification_Activity.this,
							"No Device Found. Please connect the device.");
			}
		});
	}

	/**
	 * Creates each piece only when it is missing, so repeat calls reuse the existing objects. A
	 * repeat call still restores the pack manager that disConnectDevice set to null.
	 */
	private void initData() {
		if (m_mtbuf == null) {
			m_mtbuf = new ReceiveData();
		}
		if (m_mtbuf.getmDevicePackManager() == null) {
			m_mtbuf.setmDevicePackManager(new DevicePackManager());
		}
		if (call == null) {
			call = new CallBack(m_mtbuf, this);
		}
		if (mChatService == null) {
			mChatService = new BluetoothChatService(this, call, "data");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before discovery starts, so ACTION_FOUND broadcasts from this
		// scan are caught.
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
		registerReceiver(mBluetoothReceiver, intent);

	}

	private void startSearch() {
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// enable() returns before the adapter is on, so this discovery may not start. The
		// receiver's STATE_ON branch starts it again later.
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
				// Devices that report no name or address are ignored.
				if (address != null && name != null) {

					if (device.getName().contains("SpO202")) {
						// A later matching device overwrites an earlier one, so the last device
						// found is the one used.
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
	 * Stops the scan, clears the address, stops the chat service and then unregisters the
	 * receiver.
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
				// unregisterReceiver throws if the receiver is not registered, and the catch
				// absorbs that.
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
		close();
	}

	/*
	 * Connects to the found oximeter and starts reading its data.
	 */
	private void connectDevice() {

		// The dialog stays up until onEventMainThread receives one of its three known outcomes.
		progress("Retrieving data from device. Please wait...\n(An hour of data takes 1-2 seconds to retrieve from your device....)");

		 // Restores the pack manager in case an earlier disconnect cleared it. Any running session
		 // is then stopped before the new connect.
		 initData();
		if (mChatService != null) {
			mChatService.stop();
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		// getRemoteDevice throws on a malformed address such as the initial empty string. The
		// caller only gets here after the receiver has stored an address together with the
		// matching name.
		BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(mDeviceAddress);

		Log.e("", "To start connecting the device");

		mChatService.init();
		mChatService.connect(device);

	}

	private void disConnectDevice() {
		Log.e("", "Call the disConnectDevice method");

		try {

			// initData rebuilds this pack manager before the next connect.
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
		// Each call creates a new dialog, so the field holds only the latest one.
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(msg);
				myDialog.setCancelable(false);
		myDialog.show();
	}

	/**
	 * EventBus calls this on the main thread for every posted String. Only "No new data",
	 * "Connection Failed" and strings starting with "MainData" change anything, and other strings
	 * are only logged.
	 */
	public void onEventMainThread(String str) {

		Log.e("MainData", str);
		if (str.equalsIgnoreCase("No new data")) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			ApiCalls.setToast(this, "No data available");
		} else if (str.equalsIgnoreCase("Connection Failed")) {
			if (myDialog != null)
				myDialog.dismiss();
			ApiCalls.setToast(this,
					"Connection Lost. Please try again or restart the device.");
		} else if (str.startsWith("MainData")) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			JSONObject jsonObject = new JSONObject();
			JSONObject jsonObject_request = new JSONObject();
			try {
				// replace removes every occurrence of the marker, not just the prefix. For
				// example, "MainData12,34" becomes "12,34".
				jsonObject.put("DeviceData", str.replace("MainData", ""));
				jsonObject.put("Token", "STOREDATAFROMCMS50F");
				jsonObject.put("StudyID", StudyID);
				jsonObject.put("UserID", UserID);
				jsonObject.put("isLatest","1");
				jsonObject_request.put("Obj", jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BackgroundTask bg = new BackgroundTask(context, "ReadDeviceData",
					true,
					"Uploading data to Server. Please wait...\n(An hour of data takes 1-2 seconds to upload to our server....)");
			bg.execute("", jsonObject_request.toString());

		}

	}

	@Override
	public void onTaskCompleted(String values, String key) {
		 Log.e("MainData", values);
			
			Intent i = new Intent(context, Upload_OximeterActivity.class);
			// Passes the caller's original to_str and id_str extras forward unchanged.
			i.putExtra("to_str", getIntent().getStringExtra("to_str"));
			 i.putExtra("id_str",getIntent().getStringExtra("id_str"));
			 i.putExtra(AppConstants.STUDYID, StudyID);
			i.putExtra(AppConstants.RESP, values);
			startActivity(i);
			// Finishing here means Back from the upload screen does not return to this one.
			finish();

		}
}

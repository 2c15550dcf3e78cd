/*
 * Parses device replies and drives the next step of the exchange. write() runs on the socket
 * reader thread. It hands each block to the DevicePackManager, switches on the status byte that
 * arrangeMessage returns, posts EventBus text for the UI, and for some codes queues the next
 * command on a separate thread. When the full data set is reported, the segments held by the
 * manager are turned into one JSON string. write() is synchronized, so blocks are parsed one at a
 * time in arrival order.
 */
package com.cyroria.cms50f;

import android.util.Log;

import com.cyroria.common.AppConstants;
import com.valberia.jar.cms50f_bt.DeviceCommand;
import com.valberia.jar.cms50f_bt.DeviceData_FW;
import com.valberia.jar.cms50f_bt.DevicePackManager;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description:Processing the returned data and analyzing the data segments
 */
public class ReceiveData {

	private final String TAG = "DevicePackManager";
	private DevicePackManager mDevicePackManager = new DevicePackManager();
	/**
	 * Counts the readings of the segment being formatted; it is reset to 0 after each segment, so
	 * the text shows per-segment totals.
	 */
	private int sumCount = 0;

	public DevicePackManager getmDevicePackManager() {
		return mDevicePackManager;
	}

	/**
	 * Later write() calls parse with the manager set here.
	 */
	public void setmDevicePackManager(DevicePackManager mDevicePackManager) {
		this.mDevicePackManager = mDevicePackManager;
	}


	public synchronized void write(byte[] buf, int count, OutputStream pOutputStream)
			throws Exception {

		// Set on every block, so the manager always gets the stream of the connection that
		// delivered it.
		mDevicePackManager.setmOutputStream(pOutputStream);

		// The returned code drives the exchange. Date sync success leads to SET_TIME. Time sync
		// success leads to GET_DATA_SEGMENT_COUNT. A known count leads to GET_ALL_DATA when the
		// count is above zero. The last step is the full data set.
		byte receiveNum = mDevicePackManager.arrangeMessage(buf, count);

		// Print the data information returned by the device
		printData("The data returned by the received device is:\n", buf);

		// The byte cases above 0x7F need a (byte) cast to match the signed value: 0xB1 is 177, and
		// as a byte it is -79.
		switch (receiveNum) {		
		case (byte) 0xB1:
			LogE("Synchronization time is successful");
			EventBus.getDefault().post(
					"Synchronization time is successful"
							+ "\n\n(Send the requested data segment command)");
			execute_next_command(pOutputStream,
					DeviceCommand.GET_DATA_SEGMENT_COUNT());
			printData("Send the requested data segment command",
					DeviceCommand.GET_DATA_SEGMENT_COUNT());
			break;


		case (byte) 0xB2:
			LogE("Synchronization date Successful ");
			EventBus.getDefault().post("SetDate");
			execute_next_command(pOutputStream, DeviceCommand.SET_TIME());
			printData("Send the synchronization time command", DeviceCommand.SET_TIME());
			break;
		case 0x15:
			LogE("Synchronization device time failed");
			EventBus.getDefault().post(
					"Synchronization device time failed");
			break;
		case 0x05:
			LogE("Synchronization device date failed");
			EventBus.getDefault().post(
					"Synchronization device date failed");
			break;
		case 0x0A:
			// Read from a static field of DeviceData_FW, not from this block.
			int data_segment_count = DeviceData_FW.data_segment_count;
			EventBus.getDefault().post(
					"The number of data segments is:"
							+ data_segment_count);
			LogI("The number of data segments is:"
					+ data_segment_count);

			// With a count of zero or less, no command is sent and the exchange ends here.
			if (data_segment_count > 0) {
				EventBus.getDefault().post(
						"(Send request all data commands)");
				execute_next_command(pOutputStream,
						DeviceCommand.GET_ALL_DATA());
				printData("Send request all data commands",
						DeviceCommand.GET_ALL_DATA());

			} else {
				EventBus.getDefault().post("No new data");
				LogE("No new data");
			}
			break;
		// Progress only: no command is sent.
		case 0x26:
			EventBus.getDefault().post("--Data receiving--");
			LogE("Data receiving...");

			break;
		case 0x18:
			EventBus.getDefault().post("Received data successfully!!!");

			StringBuilder sumDataBuilder = new StringBuilder();

			// Get the data from mDevicePackManager
			List<DeviceData_FW> mDataFWList = mDevicePackManager.getmDataFWList();

			// Combining data into json format
			JSONArray devicejsarr = new JSONArray();

			// One JSON object and one text section are built for each segment.
			for (int i = 0; i < mDataFWList.size(); i++) {
				StringBuilder builder = new StringBuilder();
				DeviceData_FW mData_FW = mDataFWList.get(i);

				int year = mData_FW.year;
				int month = mData_FW.month;
				int day = mData_FW.day;
				int hour = mData_FW.hour;
				int min = mData_FW.minute;
				int sec = mData_FW.second;
				ArrayList<byte[]> valueList = mData_FW.valueList;

				JSONArray spo2jsarr = new JSONArray();
				JSONArray pulsejsarr = new JSONArray();

				sumDataBuilder.append("Date:" + year + "-" + month + "-"
						+ day + " " + hour + ":" + min + ":" + sec + "\n\n");
				for (int j = 0; j < valueList.size(); j++) {
					// Byte 0 of each entry is taken as SpO2 and byte 1 as pulse. The mask turns a
					// signed byte into 0 to 255, so a byte of -98 becomes 158.
					int spo2 = valueList.get(j)[0] & 0xFF;
					int pulse = valueList.get(j)[1] & 0xFF;
					spo2jsarr.put(spo2);
					pulsejsarr.put(pulse);

					// Format data into a string (SpO2:xx-pluse:xx)
					String _data = "SpO2:" + spo2 + "-pluse:" + pulse;
					builder.append(_data + "\n\n");
					sumCount++;
				}
				// DataCount1 is the reading count. For 3 readings it is 3, and Oxygen and
				// PulseRate each hold 3 values in the same order.
				JSONObject devicejsobj = new JSONObject();
				devicejsobj.put("DataCount1", valueList.size());
				devicejsobj.put("Oxygen", spo2jsarr);
				devicejsobj.put("PulseRate", pulsejsarr);
				devicejsobj.put("day", day);
				devicejsobj.put("hour", hour);
				devicejsobj.put("min", min);
				devicejsobj.put("month", month);
				devicejsobj.put("sec", sec);
				devicejsobj.put("year", year);

				devicejsarr.put(devicejsobj);

				LogE(builder.toString());

				sumDataBuilder.append(builder);
				LogE("=====================================");
				// sumCount now equals this segment's reading count. For the second segment with 3
				// readings this appends "First2Paragraph3Group Oxygen data".
				sumDataBuilder.append("First" + (i + 1) + "Paragraph" + sumCount
						+ "Group Oxygen data\n");
				Log.e("j", "First" + (i + 1) + "Section of the total" + sumCount
						+ "Group Oxygen data\n");
				sumDataBuilder.append("========================\n\n");
				sumCount = 0;
			}

			// DataCount here is the number of segments, not readings.
			JSONObject mainjsobj = new JSONObject();
			mainjsobj.put("DataCount", mDataFWList.size());
			mainjsobj.put("DeviceData", devicejsarr);
			mainjsobj.put("Version", "test");
			LogE("mainjsobj" + mainjsobj.toString());

			// The JSON is posted as a single String with a "MainData" prefix, followed by a
			// separate "End" post.
			EventBus.getDefault().post(
					"MainData" + mainjsobj.toString());
			EventBus.getDefault().post("End");
			
			break;
		case (byte) 0xAE:
			EventBus.getDefault().post("DeleteAll");
			LogE("Delete data successfully");
			break;
		case 0x25:
			EventBus.getDefault().post(
					"Deleting data failed");
			LogE("Deleting data failed");
			break;
		default:
			break;
		}
	}

	/**
	 * Print Data
	 * @param prefix  Prefix data
	 * @param data  Command line 
	 */
	private void printData(String prefix, byte[] data) {
		// Bytes are written as unpadded hex with a space after each, and a newline after every
		// eighth. Ten bytes give two lines, and 0x05 prints as "5".
		int count = data.length;

		String _temp = "";
		for (int i = 0; i < count; i++) {
			_temp += (Integer.toHexString(data[i] & 0xFF) + " ");
			if ((i + 1) % 8 == 0 && i != 0)
				_temp += "\n";
		}
		LogE("---------------------");
		LogE(prefix + _temp);
		EventBus.getDefault().post(prefix + _temp);
		LogE("---------------------");
	}

	/**
	 * Perform the next command, using a thread to write data, receiving data and writing data asynchronously
	 * @param pOutputStream  Socket output stream
	 * @param buf Command line
	 */
	private void execute_next_command(final OutputStream pOutputStream,
			final byte[] buf) {
		// write() returns at once while this thread waits 500 ms and sends the command. A failed
		// write is only printed, and no event is posted.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					pOutputStream.write(buf);
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();
	}

	
	
	/**
	 * Logs only when AppConstants.mTestFlag is true.
	 */
	public void LogI(String msg) {
		if (AppConstants.mTestFlag)
			Log.i(TAG, msg);
	}

	/**
	 * Like LogI, but logs at error level.
	 */
	public void LogE(String msg) {
		if (AppConstants.mTestFlag)
			Log.e(TAG, msg);
	}
}

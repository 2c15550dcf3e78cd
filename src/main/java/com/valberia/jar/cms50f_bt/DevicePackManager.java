/*
 * Splits the byte stream read from a connected device into framed command packs and collects the
 * stored data segments it reports. arrangeMessage first passes each read through dealData, which
 * holds back incomplete trailing bytes during bulk transfer. It then frames packs using each
 * command byte's length in PackLength and hands every complete pack to processData. processData
 * restores the packs' high bits, fills the current DeviceData_FW and, for some packs, writes the
 * next request on a background thread, so setmOutputStream must be called before reading starts.
 * Finished segments accumulate in mDataFWList.
 */
package com.valberia.jar.cms50f_bt;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DevicePackManager {

	private String TAG = DevicePackManager.class.getSimpleName();

	/**
	 * The value of PackLength is stored all pack length,
	 * and the index means command byte
	 */
	private static final int[] PackLength = new int[128];
	
	/**
	 * These are the command bytes processData reacts to. A command only reaches processData if its
	 * PackLength entry is nonzero.
	 */
	private static final byte f_pack_feedback           = 0x0B;
	private static final byte f_pack_request_data       = 0x0F;
	private static final byte f_pack_check_sum          = 0x18;
	private static final byte f_pack_data_count         = 0x0A;
	private static final byte f_pack_data_length        = 0x08;
	private static final byte f_pack_data_save_time     = 0x12;
	private static final byte f_pack_data_save_date     = 0x07;
	// 接收返回的命令值
	private byte data_segment_count = 0x00;
	private List<DeviceData_FW> mDataFWList = new ArrayList<DeviceData_FW>();
	/**
	 * The segment currently being filled. It is replaced by a fresh instance after each check-sum
	 * pack.
	 */
	private DeviceData_FW mDataFW = new DeviceData_FW();
	public List<DeviceData_FW> getmDataFWList() {
		return mDataFWList;
	}
	/**
	 * dataReadCount counts reads since dealData entered bulk mode. Only read 1 is parsed without
	 * held-back bytes placed in front of it.
	 */
	private int year,dataReadCount=0;
	private byte month,day;
	private byte hour,minute,second;
	private OutputStream mOutputStream; 
	/**
	 * The number of buffer bytes arrangeMessage parses. The caller sets it, and dealData shortens
	 * it when it holds trailing bytes back.
	 */
	private int mLength;
	/**
	 * Holds trailing bytes of the last read that did not complete an 8-byte pack; dealData
	 * prepends them to the next read.
	 */
	private byte[] bufdata = new byte[0];
	/**
	 * True while a bulk data transfer is in progress. Every read in that state goes through
	 * dealData's carry-over logic.
	 */
	private boolean ifOxygen = false;
	/**
	 * The 1-based index of the segment being requested. It is passed to the DeviceCommand builders
	 * and reset to 1 after the last segment.
	 */
	private int mSegmentCount = 1 ;
	static {
		// Unlisted entries stay 0, which arrangeMessage treats as not a command byte.
		PackLength[0x1] = 9;
		PackLength[0x2] = 9;
		PackLength[0x3] = 9;
		PackLength[0x4] = 9;
		PackLength[0x5] = 9;
		PackLength[0x6] = 4;
		PackLength[0x7] = 8;
		PackLength[0x8] = 8;
		PackLength[0x9] = 6;
		PackLength[0xA] = 4;
		PackLength[0xB] = 4;
		PackLength[0xC] = 2;
		PackLength[0xD] = 3;
		PackLength[0xE] = 3;
		PackLength[0xF] = 8;
		PackLength[0x10] = 3;
		PackLength[0x11] = 9;
		PackLength[0x12] = 8;
		PackLength[0x13] = 9;
		PackLength[0x14] = 9;
		PackLength[0x15] = 9;
		PackLength[0x16] = 5;
		PackLength[0x17] = 7;
		PackLength[0x18] = 4;

		PackLength[0x20] = 10;
		PackLength[0x7b] = 9;
		PackLength[0x7c] = 9;
		PackLength[0x7d] = 9;
	}


	/**
	 * Must be set before reading starts, because processData sends follow-up requests through this
	 * stream from its own threads.
	 */
	public void setmOutputStream(OutputStream mOutputStream) {
		this.mOutputStream = mOutputStream;
	}

	/**
	 * Convert the received byte array to command dataFW
	 *
	 * @param mBuffer: device received data
	 * @param mLength: device received data's length
	 */
	public byte arrangeMessage( byte[] mBuffer, int mLength) 
	{	
		this.mLength = mLength;
		// dealData may lower the mLength field to exclude held-back bytes, so the loop below reads
		// the trimmed length and the buffer it returns.
		byte[] buffer = dealData(mBuffer);
		printData("接收到的数据:\n",buffer);
		byte _return = 0;
		boolean bGetPackId = false;	// If true, then is the ID of the pack said
		int PackId = 0;
		int PackPoi = 0;
		// Replaced by an array of the exact pack length as soon as a command byte appears.
		byte[] pack = new byte[9];
		for (int i = 0; i < this.mLength; i++) 
		{
			byte data = buffer[i];
			// Inside a pack, every byte is appended until PackLength[PackId] bytes, including the
			// command byte, are collected. Outside a pack, bytes are skipped until a valid command
			// byte arrives.
			if (bGetPackId) {
				pack[PackPoi++] = data;
				if (PackPoi >= PackLength[PackId]) 
				{
					bGetPackId = false;
					_return = processData(pack);// Processing a command
				}
			}
			// Record all command bytes
			else if ((data >= 0) && (PackLength[data] > 0)) 
			{		
				// Only non-negative bytes can start a pack. doPack sets bit 7 on every payload
				// byte, so payload bytes never look like commands, and this check also keeps the
				// index within PackLength's 128 slots.
				bGetPackId = true;
				PackPoi = 0;
				PackId = data;
				pack = new byte[PackLength[data]];
				// Place the command byte in the first digit
				pack[PackPoi++] = data;
			}
		}
		// Only the result of the last complete pack in this read is returned. Packs cut off at the
		// end of the buffer are dropped.
		return _return;

	}


	//处理粘包粘包，
	private byte[] dealData(byte[] mBuffer){
		// Returns the bytes to parse and sets mLength. Outside bulk mode the buffer passes through
		// unchanged.
		byte[] buffer = mBuffer;
		int bufferLength = buffer.length;
		// Bulk mode starts when a read begins with a request-data pack. It lasts until a check-sum
		// pack closes a read.
		if(buffer[0] == f_pack_request_data || ifOxygen){
			ifOxygen = true;
			dataReadCount++;
			if(dataReadCount ==1){
				// Example: a first read of 13 bytes leaves a remainder of 5. If those 5 bytes do
				// not start with the check-sum command, mLength becomes 8 and the 5 bytes wait in
				// bufdata.
				if(bufferLength%8 != 0){
					int temp = bufferLength%8;
					bufdata = new byte[temp];
					for (int i = 0; i < bufdata.length; i++) {
						bufdata[i] = buffer[buffer.length-temp+i];
					}
					// A remainder that starts with the check-sum command is treated as the closing
					// pack, so the whole buffer is parsed and bulk mode ends.
					if(bufdata[0] == f_pack_check_sum){	
						mLength = bufferLength;
						reset();
					}else{
						mLength = bufferLength - bufdata.length;
					}
				}else{
					// When the length is a multiple of 8, a check-sum command 4 bytes from the end
					// also ends bulk mode.
					if(buffer[bufferLength-4] == f_pack_check_sum){
						reset();
					}
				}
			}else{
				// Held-back bytes go first, so a pack split across two reads is rebuilt in order.
				byte[] nBuffer = new byte[buffer.length + bufdata.length];
				System.arraycopy(bufdata, 0, nBuffer, 0, bufdata.length);
				System.arraycopy(buffer, 0, nBuffer, bufdata.length, buffer.length);
				bufferLength = nBuffer.length;
				buffer = nBuffer;
				//处理补0操作

				if(bufferLength%8 != 0){
					int temp = bufferLength%8;
					bufdata = new byte[temp];
					for (int i = 0; i < bufdata.length; i++) {
						bufdata[i] = buffer[buffer.length-temp+i];
					}
					if(bufdata[0] == f_pack_check_sum){	
						mLength = bufferLength;
						reset();
					}else{
						mLength = bufferLength - bufdata.length;
					}

				}else{
					// Continuing the example: 5 held bytes plus 11 new bytes give 16, so all 16
					// are parsed and nothing is held back.
					mLength = bufferLength;	
					bufdata = new byte[0];
					//224 ,8 ,24 ,79 ,79 ,79 ,79 ,78  
					if(buffer[bufferLength-4] == f_pack_check_sum){
						reset();
					}
				}
			}


		}

		return buffer;

	}

	/**
	 * Leaves bulk mode. A later read must again begin with a request-data pack to re-enter it.
	 */
	private void reset(){
		ifOxygen = false;
		bufdata = new byte[0];
		dataReadCount = 0;
	}

	/**
	 * Handles one complete pack and returns a status byte. Date, data, count and final check-sum
	 * packs return their own command byte. Packs that queue a follow-up request return 0x26,
	 * feedback packs return a code derived from data[2] and data[3], and unmatched packs return 0.
	 */
	private byte processData(byte[] data) 
	{   
		// Packs with command 0x20 keep their high bits exactly as received.
		if (data[0] != 0x20) {
			unPack(data);
		}
		byte _result_data = 0x00;
		switch (data[0]) {
		case f_pack_data_save_date:
		{

			sum_Check(data);
			// Reads offsets from the unpacked pack: data[5] holds the year as an offset from 2000.
			year = 2000 + data[5];
			month = data[6];
			day = data[7];
			mDataFW.year = year;
			mDataFW.month = month;
			mDataFW.day = day;
			_result_data = f_pack_data_save_date;
			break;
		}
		case f_pack_data_save_time:
		{
			sum_Check(data);
			hour = data[4];
			minute = data[5];
			second = data[6];
			mDataFW.hour = hour;
			mDataFW.minute = minute;
			mDataFW.second = second;
			// The sample request for the same segment follows the time pack.
			execute_next_command(mOutputStream, DeviceCommand.REQUEST_DATA(mSegmentCount));
			_result_data = (byte)0x26;
			LogI("数据接收中，0x12 " + mSegmentCount);
			break;
		}
		case f_pack_data_length:
		{
			// Request the date and time of the current segment
			LogI("数据接收中，0x08");
			execute_next_command(mOutputStream, DeviceCommand.GET_DATA_SAVE_DATE_AND_TIME(mSegmentCount));
			_result_data = (byte)0x26;
			break;
		}
		case f_pack_feedback: 
		{
			// Actions to remind 
			// Response
			//0xb2 0x80 0xb2 0x80 0x80 0x80 0x80 0xb0 00
			byte _back = data[2];
			byte _back_info = data[3];
			_result_data = 0;
			// After unPack, data[2] is the sub-command and data[3] its status. A zero status
			// returns the sub-command itself, any other status returns a distinct code, and an
			// unknown sub-command leaves 0.
			switch (_back) {
			case (byte) 0xb1:
				// 00:success  01:Setting failure
				_result_data = (byte) (_back_info == 0x00 ? 0xb1 : 0x15);
				break;
			case (byte) 0xb2:
				// Switch the device is being restarted // Ready Restart
				_result_data = (byte) (_back_info == 0x00 ? 0xb2 : 0x05);
				break;
			case (byte) 0xae:
				// Data acquisition completed // / End Data Transmission
				_result_data = (byte) (_back_info == 0x00 ? 0xae : 0x25);
				break;
			}
			break;
		}
		case f_pack_request_data: 
		{
			sum_Check(data);
			// Each pack holds three two-byte values. Each value goes into its own 4-byte array,
			// whose upper two bytes stay zero.
			byte[] n1 = new byte[4];
			n1[0] = data[2];
			n1[1] = data[3];
			mDataFW.valueList.add(n1);
			byte[] n2 = new byte[4];
			n2[0] = data[4];
			n2[1] = data[5];
			mDataFW.valueList.add(n2);
			byte[] n3 = new byte[4];
			n3[0] = data[6];
			n3[1] = data[7];
			mDataFW.valueList.add(n3);
			_result_data = 0x0F;
			break;
		}
		case f_pack_check_sum:{
			LogI("代码进入到0x18语句");
			// Marks the end of a segment. Example with data_segment_count 2: the first check-sum
			// pack makes mSegmentCount 2, which is not above 2, so segment 2's date and time are
			// requested. The second makes it 3, so it resets to 1 and returns 0x18.
			mSegmentCount++;
			try {
				// The serialized copy detaches the stored segment before mDataFW's list is cleared
				// and the field is replaced.
				DeviceData_FW tempdata = (DeviceData_FW)mDataFW.copy();
				LogI("tempdata1:"+tempdata.valueList.size());
				mDataFWList.add(tempdata);
				mDataFW.valueList.clear();
				LogI("tempdata2:"+tempdata.valueList.size());
				mDataFW = new DeviceData_FW();
				Log.i(TAG, "mSegmentCount:" + mSegmentCount);// 数据段计数
				if(!(mSegmentCount > data_segment_count)){
					execute_next_command(mOutputStream, DeviceCommand.GET_DATA_SAVE_DATE_AND_TIME(mSegmentCount));
					_result_data = (byte)0x26;
					LogI("数据接收中，0x18");
				}else{
					mSegmentCount = 1;
					_result_data = (byte)0x18;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
		case f_pack_data_count:
		{
			data_segment_count = data[3];//The data segments
			// Also copied into DeviceData_FW's static field, where any code can read it.
			DeviceData_FW.data_segment_count = data_segment_count;
			_result_data = f_pack_data_count;
			break;
		}

		}

		return _result_data;
	}

	/**
	 * Default for the transmission sequence of data uncompress. 
	 * Called after you can restore the temporary data
	 * @param pack
	 * @return
	 */
	private static byte[] unPack(byte[] pack) {
		// For each payload byte i, bit i-2 of pack[1] is shifted to bit 7. Combined with 0x7F, it
		// clears bit 7 of pack[i] when that header bit is 0. Example: with bit 0 of pack[1] clear,
		// pack[2] = 0x85 becomes 0x05.
		int length = PackLength[pack[0]];
		for (int i = 2; i < length; i++) {
			pack[i] &= (pack[1] << (9 - i)) | 0x7F;
		}
		// Puts the header byte back into the starting form that doPack also uses.
		pack[1] = (byte) 0x80;
		return pack;
	}
	
	/**
	 * Logs a hex dump of the first mLength bytes with a line break after every eight. Output
	 * appears only while Constant.mTestFlag is true.
	 */
	private void printData(String string, byte[] buffer) {
		String _temp = "";
		for (int i = 0; i < mLength; i++) 
		{
			_temp = _temp + Integer.toHexString(buffer[i] & 0xff) + " ";
			if ((i + 1) % 8 == 0 && i!=0) {
				_temp = _temp + "\n"; 
			}
		}
		LogE("---------------------");
		LogE(string + _temp);
		LogE("---------------------");
	}

	/**
	 * Does the inverse of unPack for outgoing packs. Each payload byte's bit 7 moves into bit i-2
	 * of pack[1], and then bit 7 of the byte is set. Example: pack[2] = 0x05 leaves bit 0 of
	 * pack[1] clear and becomes 0x85. The given array is changed in place and returned; a null
	 * pack returns null, and a command with no PackLength entry comes back unchanged.
	 */
	public static byte[] doPack(byte[] pack) {
		if (pack == null) {
			return null;
		}
		int length = PackLength[pack[0]];
		if (length <= 0) {
			return pack;
		}
		pack[1] = (byte) 0x80;
		for (int i = 2; i < length; i++) {
			// Get the MSB after the 7th bit
			pack[1] |= (byte) ((pack[i] & 0x80) >> (9 - i));
			pack[i] |= 0x80;
		}
		return pack;

	}


	private void sum_Check(byte[] pack) {
		int _size = pack.length;
		for (int i = 0; i < _size; i++) {
		}
	}

	/**
	 * Writes on a new thread after a 300 ms pause so the caller is not blocked. Any exception,
	 * including one from a null stream, is only printed. Each call starts its own thread, so
	 * nothing here orders two writes queued close together.
	 */
	private void execute_next_command(final OutputStream pOutputStream, final byte[] buf) {
		new Thread(){

			@Override
			public void run() {
				try {
					Thread.sleep(300);
					pOutputStream.write(buf);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Each log call is skipped unless Constant.mTestFlag is true, and its default is false.
	 */
	public void LogI(String msg){
		if(Constant.mTestFlag){
			Log.i(TAG, msg);
		}
	}
	
	public void LogE(String msg){
		if(Constant.mTestFlag){
			Log.e(TAG, msg);
		}
	}


}

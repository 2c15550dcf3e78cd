package com.valberia.jar.cms50f_bt;

import java.util.Calendar;

/**
 * The commands sent to the oximeter. Each is one 9-byte 0x7D packet with its code in byte 2 and
 * its arguments from byte 3, passed through DevicePackManager.doPack. Codes: 0xB2 SET_DATE (year -
 * 2000, month, day), 0xB1 SET_TIME (hour, minute, second), 0xAE DEL_ALL_DATA, 0xA3
 * GET_DATA_SEGMENT_COUNT, 0xA6 GET_ALL_DATA, 0xA5 GET_DATA_SAVE_DATE_AND_TIME (segment) and 0xA7
 * REQUEST_DATA (segment). Every call returns a new array.
 */
public class DeviceCommand {

	private static byte[] command(int code, int a, int b, int c) {
		return DevicePackManager.doPack(new byte[] { 0x7D, 0, (byte) code, (byte) a, (byte) b, (byte) c, 0, 0, 0 });
	}

	public static byte[] SET_DATE() {
		Calendar now = Calendar.getInstance();
		return command(0xB2, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
	}

	public static byte[] SET_TIME() {
		Calendar now = Calendar.getInstance();
		return command(0xB1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
	}

	public static byte[] DEL_ALL_DATA() {
		return command(0xAE, 0, 0, 0);
	}

	public static byte[] GET_DATA_SEGMENT_COUNT() {
		return command(0xA3, 0, 0, 0);
	}

	public static byte[] GET_ALL_DATA() {
		return command(0xA6, 0, 0, 0);
	}

	public static byte[] GET_DATA_SAVE_DATE_AND_TIME(int segment) {
		return command(0xA5, segment, 0, 0);
	}

	public static byte[] REQUEST_DATA(int segment) {
		return command(0xA7, segment, 0, 0);
	}
}

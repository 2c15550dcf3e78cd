/*
 * Holds a global flag; DevicePackManager's LogI, LogE and printData produce output only while it
 * is true.
 */
package com.valberia.jar.cms50f_bt;

public class Constant {

	//ceshibiaozhi
	public static boolean mTestFlag = false;
}

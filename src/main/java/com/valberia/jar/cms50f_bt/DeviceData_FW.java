/*
 * Holds one stored data segment: its date, its time and the value arrays received for it.
 * DevicePackManager fills one instance per segment and keeps a serialized copy of it in its list.
 * clone and copy both return an object whose byte arrays are independent of the source.
 */
package com.valberia.jar.cms50f_bt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DeviceData_FW implements Cloneable, Serializable	{
	public ArrayList<byte[]> valueList = new ArrayList<byte[]>();
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	/**
	 * This field is static, so all instances share it and serialization does not write it.
	 * DevicePackManager sets it from the data-count pack.
	 */
	public static int data_segment_count = 0;
	
	@Override
	protected Object clone() 
	{
		DeviceData_FW dataFW = null;
		try {
			dataFW = (DeviceData_FW) super.clone();
			// Replaces the list that super.clone shares with the source, so the copy's arrays are
			// separate objects.
			dataFW.valueList = new ArrayList<byte[]>();
			for (int i = 0; i < this.valueList.size(); i++) {
				byte[] buf = this.valueList.get(i);
				byte[] temp = buf.clone();
				dataFW.valueList.add(temp);
			}
    	return dataFW;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
        return dataFW;
    }
	/**
	 * Round-trips the object through Java serialization, which yields a full deep copy.
	 */
	public Object copy() throws IOException, ClassNotFoundException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject (this);
        ObjectInputStream ois = new ObjectInputStream (new ByteArrayInputStream(bos.toByteArray()));
        return ois.readObject();
        }

}

/*
 * Callback an Activity implements to receive a BackgroundTask result and its flag.
 */
package com.cyroria.AsyncTasks;

public interface OnTaskCompleted {
	void onTaskCompleted(String values,String flag);
}

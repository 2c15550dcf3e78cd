/*
 * A callback interface that passes a float Y, an int last Y position and an index string to its
 * implementer.
 */
package com.cyroria.ui.Listview;

public interface IIndexBarFilter {

	public void filterList(float Y, int lastPosY, String indexChar);

}

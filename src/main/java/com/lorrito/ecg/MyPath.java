/*
 * Map path overlay that carries a string id, so a caller can match a drawn path to an id by
 * calling equals with that id.
 */
package com.lorrito.ecg;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.PathOverlay;

public class MyPath extends PathOverlay {
	private String m_id;

	public MyPath(String id, int color, float strokeWidth, ResourceProxy resourceProxy) {
		super(color, strokeWidth, resourceProxy);
		m_id = id;
	}
	public boolean equals(String id){
		if (m_id == null){
			return false;
		}
		return m_id.equals(id);
	}
}

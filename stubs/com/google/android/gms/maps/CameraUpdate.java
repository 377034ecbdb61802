/*
 * Stand-in for Google Play services' maps CameraUpdate: a change of the camera, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** The new target, or null to keep the camera's. */
	private final LatLng mTarget;
	/** The new zoom, or NaN to keep the camera's. */
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition camera) {
		return new CameraPosition(mTarget != null ? mTarget : camera.target, Float.isNaN(mZoom) ? camera.zoom : mZoom);
	}
}

/*
 * Stand-in for Google Play services' maps OnMapReadyCallback (see SupportMapFragment.getMapAsync).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}

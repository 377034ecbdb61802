/*
 * Stand-in for Google Play services' GoogleMapOptions. The app passes the defaults, which the
 * stand-in map uses.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	public GoogleMapOptions() {
	}
}

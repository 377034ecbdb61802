/*
 * Stand-in for Google Play services' SupportMapFragment: a support-library Fragment that shows a
 * plain view (the camera's position as text) in place of map tiles, and hands out its GoogleMap
 * stand-in. The camera is kept in the fragment's saved state, as a map keeps it.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {

	private static final String STATE_CAMERA_TARGET = "com.google.android.gms.maps.camera_target";
	private static final String STATE_CAMERA_ZOOM = "com.google.android.gms.maps.camera_zoom";

	private final GoogleMap mMap = new GoogleMap();

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			LatLng target = savedInstanceState.getParcelable(STATE_CAMERA_TARGET);
			if (target != null)
				mMap.restoreCamera(new CameraPosition(target, savedInstanceState.getFloat(STATE_CAMERA_ZOOM)));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0xD8, 0xE8, 0xC8));
		view.setTextColor(Color.rgb(0x30, 0x30, 0x30));
		mMap.attachView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMap.onShown();
	}

	@Override
	public void onDestroyView() {
		mMap.attachView(null);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CameraPosition camera = mMap.getCamera();
		outState.putParcelable(STATE_CAMERA_TARGET, camera.target);
		outState.putFloat(STATE_CAMERA_ZOOM, camera.zoom);
	}
}

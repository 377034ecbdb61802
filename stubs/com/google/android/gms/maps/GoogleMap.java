/*
 * Stand-in for Google Play services' GoogleMap (no map tiles are drawn). It keeps a camera that
 * moveCamera really moves, shown as text by SupportMapFragment's plain view, and like a map it
 * tells the camera-change listener where the camera is once it has been shown and after each move;
 * moves made together report once, with where the camera ended up.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}


	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mCameraChangeListener;
	private boolean mMyLocationEnabled;
	private boolean mShown;
	private boolean mReportPending;
	private TextView mView;

	GoogleMap() {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		updateView();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.applyTo(mCamera);
		updateView();
		reportCamera();
	}

	CameraPosition getCamera() {
		return mCamera;
	}

	/** Restores a camera saved with the fragment's state, before the map is shown. */
	void restoreCamera(CameraPosition camera) {
		mCamera = camera;
	}

	void attachView(TextView view) {
		mView = view;
		updateView();
	}

	/** The first time the map is on screen it reports its camera. */
	void onShown() {
		if (!mShown) {
			mShown = true;
			reportCamera();
		}
	}

	private void reportCamera() {
		if (mReportPending)
			return;
		mReportPending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mReportPending = false;
				if (mCameraChangeListener != null)
					mCameraChangeListener.onCameraChange(mCamera);
			}
		});
	}

	private void updateView() {
		if (mView != null)
			mView.setText(String.format(Locale.US, "Map\n%.5f, %.5f\nzoom %.1f%s", mCamera.target.latitude,
					mCamera.target.longitude, mCamera.zoom, mMyLocationEnabled ? "\nmy location shown" : ""));
	}
}

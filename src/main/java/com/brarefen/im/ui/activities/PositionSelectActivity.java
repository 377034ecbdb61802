/*
 * Lets the user pick a point on a map and returns it to the caller as latitude, longitude, name
 * and address extras. Each camera move, except the first one after a restore, restarts a
 * background loader that reverse-geocodes the map center and fetches nearby places. Its result
 * fills the address balloon and the nearby list, and is what the accept button returns. Dragging
 * the map, or the first location fix, cancels the pending lookup and hides the balloon. GPS and
 * network updates are requested on resume and removed on pause, and the marked and last-known
 * positions are kept in the saved state.
 */
package com.brarefen.im.ui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.controls.TouchInterceptLayout;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.locations.places.Place;
import com.brarefen.im.utils.locations.places.PlacesResolver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the callbacks for a single loader id and as the dialog listener, whose two callbacks
 * do nothing.
 */
public class PositionSelectActivity extends TalkActivity implements LoaderManager.LoaderCallbacks<PositionSelectActivity.GeoObject>, OkCancelDialog.OnDialogActionListener {

    /**
     * Keys of the extras in the result intent that the caller reads in onActivityResult.
     */
    public static final String DATA_LATITUDE  = "latitude";
    public static final String DATA_LONGITUDE = "longitude";
    public static final String DATA_NAME      = "name";
    public static final String DATA_ADDRESS   = "address";

    /**
     * Every initLoader, restartLoader and destroyLoader call uses this one id, so at most one
     * lookup is active at a time.
     */
    private static final int    LOADER_ID            = 0;
    private static final String LOADER_ARG_LATITUDE  = "latitude";
    private static final String LOADER_ARG_LONGITUDE = "longitude";

    private static final String STATE_MARKED_LOCATION = "marked_location";
    private static final String STATE_MY_LAST_LOCATION = "my_last_location";

    private SupportMapFragment mMapFragment;
    private View               mMapAddressBalloon;
    private TextView           mMapAddress;
    private ListView           mNearestObjectsList;

    private LocationListener mLocationListener;

    private LatLng mMarkedLocation;
    private LatLng mMyLastLocation;
    /**
     * Set on restore so that the first camera callback, fired when the restored map reports its
     * position, does not restart the lookup that onCreate has already resumed through initLoader.
     */
    private boolean mSuppressCameraChange;

    /**
     * Latest lookup result. It is null until a load finishes and again after the loader is reset,
     * and in that case accept shows the not-detected dialog.
     */
    private GeoObject mGeoObject;

    private LoaderManager mLoaderManager;

    /**
     * The chosen position arrives in the parent's onActivityResult under request_code.
     */
    public static void launch(TalkActivity parent, int request_code) {
        Intent i = new Intent(parent, PositionSelectActivity.class);
        parent.startActivityForResult(i, request_code);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Skips all setup when the base class has flagged loading as interrupted.
        if (mLoadingInterrupted) return;

        setContentView(R.layout.ft_map_window);

        findViews();

        mLoaderManager = getSupportLoaderManager();

        // On first launch the map fragment is created and added. On recreation the fragment
        // manager has already restored it, so it is looked up by container id rather than added a
        // second time.
        if (b == null) { // first launch
            GoogleMapOptions opts = new GoogleMapOptions();

            mMapFragment = SupportMapFragment.newInstance(opts);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ft_map_fragment, mMapFragment)
                    .commit()
            ;
        } else {
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ft_map_fragment);

            mMarkedLocation = b.getParcelable(STATE_MARKED_LOCATION);
            mMyLastLocation = b.getParcelable(STATE_MY_LAST_LOCATION);

            // initLoader reconnects to a surviving loader with this id, or starts a new one with
            // these args, so the balloon is refilled for the restored marked point.
            if (mMarkedLocation !=  null) {
                Bundle args = new Bundle();
                args.putDouble(LOADER_ARG_LATITUDE, mMarkedLocation.latitude);
                args.putDouble(LOADER_ARG_LONGITUDE, mMarkedLocation.longitude);

                mLoaderManager.initLoader(LOADER_ID, args, this);
            }

            mSuppressCameraChange = true;
        }

        PermissionsDialog.checkPermissions(null, true, "android.permission.ACCESS_FINE_LOCATION");
    }

    private void findViews() {

        ((TouchInterceptLayout) findViewById(R.id.ft_map_fragment)).setDragListener(new TouchInterceptLayout.OnDragListener() {
            @Override
            public void onDragStateChanged(boolean in_drag) {
                // A drag start hides the balloon and drops the pending lookup, because the map
                // center is about to change.
                if (in_drag) {
                    cancelAddressesResolving();
                }
            }
        });

        mMapAddressBalloon = findViewById(R.id.ft_map_address_balloon);
        mMapAddress = (TextView) findViewById(R.id.ft_map_address);

        mNearestObjectsList = (ListView) findViewById(R.id.ft_map_nearest_objects_list);
        mNearestObjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter_view, View view, int position, long id) {
                // Items are the Place objects held by NearestObjectsAdapter.
                Place info = (Place) adapter_view.getAdapter().getItem(position);

                // Picking a nearby place returns that place's own coordinates, not the map center.
                onLocationSelected(info.getLatitude(), info.getLongitude(), info.getName(), info.getAddress());
            }
        });

        findViewById(R.id.ft_map_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the lookup found a street address, mGeoObject.name is null; it is set only
                // in the raw-coordinates fallback.
                if (mGeoObject != null) {
                    onLocationSelected(mGeoObject.latitude, mGeoObject.longitude, mGeoObject.name, mGeoObject.address);
                } else {
                    // not yet detected
                    OkCancelDialog.showOkDialog(PositionSelectActivity.this, FastResources.getString(R.string.ft_map_window_title), FastResources.getString(R.string.ft_map_location_not_detected));
                }
            }
        });

    }

    /**
     * Sends RESULT_OK with the four extras and closes the window.
     */
    private void onLocationSelected(double latitude, double longitude, String name, String address) {
        setResult(RESULT_OK, new Intent()
                        .putExtra(DATA_LATITUDE, latitude)
                        .putExtra(DATA_LONGITUDE, longitude)
                        .putExtra(DATA_NAME, name)
                        .putExtra(DATA_ADDRESS, address)
        );

        finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        // Checked on every resume, because Play services can change while the activity is in the
        // background.
        int status_code  = GooglePlayServicesUtil.isGooglePlayServicesAvailable(TalkApplication.INSTANCE);

        if (status_code != ConnectionResult.SUCCESS) {
            // Cancelling the error dialog closes the window. The return skips map setup and
            // location updates, which leaves mLocationListener null on a first resume.
            Dialog error_dialog = GooglePlayServicesUtil.getErrorDialog(status_code, this, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            error_dialog.show();

            return;
        }

        GoogleMap map = mMapFragment.getMap();
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Consumes only the first camera change after a restore and then clears the flag.
                if (mSuppressCameraChange) {
                    mSuppressCameraChange = false;
                    return;
                }

                // Drops any lookup still running for the old center before starting one for the
                // new center.
                cancelAddressesResolving();

                Bundle args = new Bundle();
                args.putDouble(LOADER_ARG_LATITUDE, position.target.latitude);
                args.putDouble(LOADER_ARG_LONGITUDE, position.target.longitude);

                mLoaderManager.restartLoader(LOADER_ID, args, PositionSelectActivity.this);

                // Stored so that onSaveInstanceState can restore the lookup point after
                // recreation.
                mMarkedLocation = new LatLng(position.target.latitude, position.target.longitude);
            }
        });
        try {
            // Throws while the location permission is missing. The layer is enabled on a later
            // resume once it is granted.
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
        }

        // A new listener is built on each resume. onPause removes the current one, so
        // registrations do not pile up.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                onLocationUpdated(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle b) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        LocationManager location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Becomes true if at least one provider accepts the registration. IllegalArgumentException
        // means the provider is absent and SecurityException means the permission is missing.
        // Updates come every 1000 ms with no minimum distance.
        boolean providersPresent = false;
        if (location_manager != null) {
            try {
                location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
                providersPresent = true;
            } catch (IllegalArgumentException | SecurityException e) {
            }
            try {
                location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
                providersPresent = true;
            } catch (IllegalArgumentException | SecurityException e) {
            }
        }

        // Warns only when neither GPS nor network updates could be registered.
        if (!providersPresent) {
            ToastHelper.showShort(R.string.ft_map_location_not_present);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null when the resume returned early at the Play services check, so there is nothing to
        // remove.
        if (mLocationListener != null) {
            LocationManager location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            location_manager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Either value may be null, and null comes back as null in onCreate.
        b.putParcelable(STATE_MARKED_LOCATION, mMarkedLocation);
        b.putParcelable(STATE_MY_LAST_LOCATION, mMyLastLocation);
    }

    /**
     * Only the first fix moves the camera; later fixes just refresh mMyLastLocation. After a
     * restore that position is already set, so no recentering happens.
     */
    private void onLocationUpdated(android.location.Location location) {
        if (location == null || mMapFragment == null) return;

        boolean isFirstLocation = (mMyLastLocation == null);

        mMyLastLocation = new LatLng(location.getLatitude(), location.getLongitude());

        if (isFirstLocation) {
            // The camera move that follows will trigger a fresh lookup through the camera change
            // listener.
            cancelAddressesResolving();

            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Reads the field when the map is ready, so the camera uses the newest fix
                    // rather than the one that scheduled the callback.
                    LatLng my_location = mMyLastLocation;

                    // Zoom in and center on the current position.
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(my_location));
                }
            });
        }
    }

    /**
     * Destroying a loader that has delivered data calls onLoaderReset, which clears mGeoObject.
     * Accept then shows the not-detected dialog until a new lookup finishes.
     */
    private void cancelAddressesResolving() {
        if (LOG.isLogEnabled()) {
            LOG.DO(getClass().getSimpleName(), "Cancelling balloon");
        }

        mMapAddressBalloon.setVisibility(View.GONE);
        mLoaderManager.destroyLoader(LOADER_ID);
    }

    private void acceptAddresses(GeoObject geoObject) {
        attachAddressToBalloon(geoObject);
        buildNearestObjectsList(geoObject.places);
    }

    private void attachAddressToBalloon(GeoObject geoObject) {
        mMapAddressBalloon.setVisibility(View.VISIBLE);
        mMapAddress.setText(geoObject.toString());
    }

    private void buildNearestObjectsList(ArrayList<Place> addresses) {
        mNearestObjectsList.setAdapter(new NearestObjectsAdapter(addresses));

        // Shows the empty-list view when no nearby places were found.
        findViewById(R.id.ft_map_empty_list).setVisibility(addresses.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOk(int requestCode, Bundle payload) {
    }

    @Override
    public void onCancel(int requestCode, Bundle payload) {
    }

    @Override
    public Loader<GeoObject> onCreateLoader(int id, Bundle args) {
        // Both coordinates are always put into args by the callers in onCreate and the camera
        // listener.
        return new ResolveLoader(this, args.getDouble(LOADER_ARG_LATITUDE), args.getDouble(LOADER_ARG_LONGITUDE));
    }

    @Override
    public void onLoadFinished(Loader<GeoObject> loader, GeoObject data) {
        // Updates the balloon and the list before storing the result that accept will return.
        acceptAddresses(data);

        mGeoObject = data;
    }

    @Override
    public void onLoaderReset(Loader<GeoObject> loader) {
        mGeoObject = null;
    }

    /**
     * Caches its last result, so a restart or reconnect delivers it again without running a second
     * lookup.
     */
    private static class ResolveLoader extends AsyncTaskLoader<GeoObject> {
        private GeoObject mResult;

        private double mLatitude;
        private double mLongitude;

        public ResolveLoader(Context context, double latitude, double longitude) {
            super(context);

            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        public GeoObject loadInBackground() {
            // Stays null when geocoding fails or finds no address.
            String address = null;
            try {
                Geocoder gc = new Geocoder(TalkApplication.INSTANCE, Locale.getDefault());

                List<Address> addresses_list = gc.getFromLocation(mLatitude, mLongitude, 1);
                if (addresses_list == null || addresses_list.size() == 0) {
                    // Sends the empty case into the catch below, so both the empty result and a
                    // failure fall back to raw coordinates.
                    throw new RuntimeException();
                }

                // Joins the address lines of the first result with ", ", so the lines "1 Main St"
                // and "Springfield" become "1 Main St, Springfield".
                StringBuilder buf = new StringBuilder();
                // getMaxAddressLineIndex() is the index of the last line, not the line count
                for (int i = 0, lines = addresses_list.get(0).getMaxAddressLineIndex(); i <= lines; ++i) {
                    buf.append(addresses_list.get(0).getAddressLine(i)).append(", ");
                }

                // Removes the trailing ", ". The buffer is empty when the last-line index is -1,
                // and the delete is skipped then.
                if (buf.length() > 0) {
                    buf.delete(buf.length() - 2, buf.length());
                }

                address = buf.toString();
            } catch (Throwable e) {
                LOG.DO("Geocoding", "Zero results for " + mLatitude + "@" + mLongitude);
            }

            String description;
            String objectName = null;

            // With no address, the name becomes a raw-position title and the address shows the
            // coordinates cast to float with a degree sign. The balloon text is then title plus
            // newline plus that line. Otherwise the name stays null and the balloon shows only the
            // address.
            if (StringUtils.isEmpty(address)) {
                objectName = FastResources.getString(R.string.ft_map_bubble_raw_position_title);
                address = FastResources.getString(R.string.ft_map_bubble_raw_position_desc, (float) mLatitude + "°", (float) mLongitude + "°");
                description = objectName + "\n" + address;
            } else {
                description = address;
            }

            // Nearby places are fetched even when reverse geocoding failed.
            ArrayList<Place> addresses = PlacesResolver.resolve(mLatitude, mLongitude);

            return new GeoObject(mLatitude, mLongitude, objectName, address, addresses, description);
        }

        @Override
        public void deliverResult(GeoObject result) {
            // A result that arrives after reset is thrown away and not cached.
            if (isReset()) {
                return;
            }
            // Cached before the started check, so a stopped loader can still deliver this result
            // on its next onStartLoading.
            mResult = result;

            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mResult != null) {
                deliverResult(mResult);
            }

            // Loads again only when content changed or nothing is cached yet.
            if (takeContentChanged() || mResult == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Cancels any running load and drops the cache, so the next start loads from scratch.
            onStopLoading();

            mResult = null;
        }
    }

    /**
     * Result of one lookup; its package-private fields are read directly by the accept button and
     * the activity. toString gives the balloon text.
     */
    static class GeoObject {
        double latitude;
        double longitude;

        String name;
        String address;

        ArrayList<Place> places;

        /**
         * Either the address alone, or the raw-position title and coordinates on two lines.
         */
        private String description;

        private GeoObject(double latitude, double longitude, String name, String address, ArrayList<Place> places, String description) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.address = address;
            this.places = places;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Shows each Place with its name as the title and its address as the description.
     */
    private static class NearestObjectsAdapter extends BaseAdapter {
        private ArrayList<Place> mInfos;

        private NearestObjectsAdapter(ArrayList<Place> infos) {
            mInfos = infos;
        }

        @Override public int  getCount () { return mInfos.size(); }
        @Override public Place getItem  (int position) { return mInfos.get(position); }
        @Override public long getItemId (int position) { return 0; }
        @Override public boolean hasStableIds() { return true; }

        @Override
        public View getView(int position, View cached_view, ViewGroup parent) {
            View view = cached_view;
            // Reuses the recycled row and inflates a new one only when none is given.
            if (view == null) {
                view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_nearest_location_item, null);
            }

            TextView title = (TextView) view.findViewById(R.id.ft_title);
            TextView desc = (TextView) view.findViewById(R.id.ft_desc);

            Place info = mInfos.get(position);

            title.setText(info.getName());
            desc.setText(info.getAddress());

            return view;
        }
    }

}

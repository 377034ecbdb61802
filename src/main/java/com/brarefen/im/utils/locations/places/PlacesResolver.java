package com.brarefen.im.utils.locations.places;

import android.location.Address;
import android.location.Geocoder;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Places near a position, for the list under the position picker's map.
 */
public class PlacesResolver {
	private static final String TAG = "PlacesResolver";

	private static final int MAX_PLACES = 10;

	/**
	 * Asks the platform's geocoder for what lies at the position, in the order it reports them.
	 * Never null: the list is empty when the platform has no geocoder, the lookup fails (no
	 * network) or nothing is found. Blocks on the lookup, so it runs on a background thread.
	 */
	public static ArrayList<Place> resolve(double latitude, double longitude) {
		ArrayList<Place> places = new ArrayList<Place>();

		if (!Geocoder.isPresent()) {
			return places;
		}

		try {
			Geocoder geocoder = new Geocoder(TalkApplication.INSTANCE, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, MAX_PLACES);

			if (addresses != null) {
				for (Address address : addresses) {
					if (!address.hasLatitude() || !address.hasLongitude()) {
						continue;
					}

					StringBuilder lines = new StringBuilder();
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						if (lines.length() > 0) {
							lines.append(", ");
						}
						lines.append(address.getAddressLine(i));
					}

					// The feature name (a building, a shop) names the place; without one the first
					// address line does.
					String name = address.getFeatureName();
					if (StringUtils.isEmpty(name)) {
						name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
					}

					places.add(new Place(new LatLng(address.getLatitude(), address.getLongitude()), name, lines.toString()));
				}
			}
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Places lookup failed for " + latitude + "@" + longitude, t);
		}

		return places;
	}
}

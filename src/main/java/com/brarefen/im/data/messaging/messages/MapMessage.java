package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.GoogleMapsCache;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

import org.json.JSONObject;

/**
 * A message whose text holds a location as JSON inside an extra tag. It shows a static map of the
 * place from GoogleMapsCache, and tapping it opens the place in a maps app.
 * <p/>
 * Message format:
 * <pre>
 * [extra ver="1" type="location" len="??"]
 * {"lat":"%latitude%","long":"%longitude%","name":"%name%","address":"%address%"}
 * [/extra]
 * </pre>
 * name and address are optional.
 */
public class MapMessage extends ContentMessage {

	private final static String TAG = "MapMessage";

	private double mLatitude;
	private double mLongitude;
	private String mName;
	private String mAddress;

	/**
	 * The preview of the view this message was last bound to, so a map that arrives later (signal
	 * 24) can be put into it.
	 */
	private ImageView mPreview;
	private Signals.SignalCatcher mMapCatcher;

	public MapMessage(String partnerId, String author, String text, int direction)
	{
		super(partnerId, author, text, direction);
		init();
	}

	public MapMessage(MessageInfo message_info)
	{
		super(message_info);
		init();
	}

	public MapMessage(String partnerId, String inMucPhone, String text, long utcTimestamp, int direction)
	{
		super(partnerId, inMucPhone, text, utcTimestamp, direction);
		init();
	}

	@Override
	public boolean needAliases()
	{
		return false;
	}

	@Override
	public boolean isNotTemp()
	{
		return true;
	}

	private void init()
	{
		try {
			// The JSON lies between the first "]" and "[/extra]". Any parse failure is logged and
			// leaves the coordinates at 0.
			String json_body = mText.substring(mText.indexOf("]") + 1, mText.indexOf("[/extra]"));
			JSONObject json = new JSONObject(json_body);
			mLatitude = Double.parseDouble(json.getString("lat"));
			mLongitude = Double.parseDouble(json.getString("long"));
			mName = json.optString("name");
			mAddress = json.optString("address");
		}
		catch (Throwable e) {
			LOG.DO(TAG, "Error during parsing [extra]: " + mText, e);
		}
	}

	@Override
	public int getItemViewType()
	{
		return Message.TYPE_MAP + getDirection();
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(Context context, int position, View convertView, View parent, Object extra)
	{
		View convert = convertView;
		if (convert == null) {
			if (isIncoming()) {
				convert = View.inflate(context, R.layout.ft_incoming_map_layout, null);
			}
			else if (isOutgoing()) {
				convert = View.inflate(context, R.layout.ft_outgoing_map_layout, null);
			}
			else throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ')');
		}

		ImageView preview = (ImageView) convert.findViewById(R.id.ft_map_preview);
		TextView address = (TextView) convert.findViewById(R.id.ft_map_address);
		View open_button = convert.findViewById(R.id.ft_map_open_listener);
		// The button does not take taps or focus. The map opens through onMessageClicked instead.
		open_button.setClickable(false);
		open_button.setFocusable(false);

		address.setText(getDisplayAddress());

		mPreview = preview;
		preview.setTag(R.id.ft_map_preview, this);
		Bitmap map = GoogleMapsCache.requestMap(this);
		if (map != null) {
			preview.setImageBitmap(map);
		} else {
			preview.setImageBitmap(DummyImagesCache.DUMMY_MAP);
			if (!GoogleMapsCache.isMapBroken(this)) waitForMap();
		}

		return convert;
	}

	/**
	 * Listens for signal 24 with this location's cache key until the map arrives. The preview is
	 * only updated while it still shows this message.
	 */
	private void waitForMap()
	{
		if (mMapCatcher != null) return;

		final String id = String.valueOf(mLatitude + "x" + mLongitude);
		mMapCatcher = new Signals.SignalCatcher() {
			@Override
			public void onSignal(int signal_id, Object... data)
			{
				if (!id.equals(data[0])) return;

				Signals.removeCatcher(this);
				mMapCatcher = null;

				Bitmap map = GoogleMapsCache.requestMap(MapMessage.this);
				ImageView preview = mPreview;
				if (map != null && preview != null && preview.getTag(R.id.ft_map_preview) == MapMessage.this) {
					preview.setImageBitmap(map);
				}
			}
		};
		Signals.addCatcher(mMapCatcher, Signals.SIGNAL_GOOGLE_MAP_LOADED);
	}

	/**
	 * The name and the address, one per line; raw coordinates when the message has neither.
	 */
	private String getDisplayAddress()
	{
		boolean has_name = !StringUtils.isEmpty(mName);
		boolean has_address = !StringUtils.isEmpty(mAddress);
		if (has_name && has_address) return mName + "\n" + mAddress;
		if (has_name) return mName;
		if (has_address) return mAddress;
		return FastResources.getString(R.string.ft_map_bubble_raw_position_desc, String.valueOf(mLatitude), String.valueOf(mLongitude));
	}

	@Override
	public int getMessageType()
	{
		return 8;
	}

	@Override
	public void onMessageClicked()
	{
		// geo:lat,long?q=lat,long(label) puts a marker at the place in the maps app.
		String label = !StringUtils.isEmpty(mName) ? mName : mAddress;
		String query = mLatitude + "," + mLongitude;
		if (!StringUtils.isEmpty(label)) query += "(" + label + ")";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + mLatitude + "," + mLongitude + "?q=" + Uri.encode(query)));
		try {
			TalkActivity.getTopmostActivity().startActivity(intent);
		}
		catch (Throwable e) {
			ToastHelper.showLong(R.string.ft_error_activity_not_found);
		}
	}

	public double getLatitude()
	{
		return mLatitude;
	}

	public double getLongitude()
	{
		return mLongitude;
	}

	public String getName()
	{
		return mName;
	}

	public String getAddress()
	{
		return mAddress;
	}

	/**
	 * True only when the text starts with the version-1 location tag, ends with "[/extra]", and
	 * the JSON holds "lat" and "long" that parse as numbers. Any exception gives false.
	 */
	public static boolean itIsLocationMessage(String text)
	{
		boolean itLocationMessage;
		try {
			boolean extra = text.startsWith("[extra ver=\"1\" type=\"location\" len=\"") && text.endsWith("[/extra]");
			if (!extra) throw new RuntimeException("Incorrect tag (" + text + ')');
			String json_source = text.substring(text.indexOf("]") + 1, text.indexOf("[/extra]"));
			JSONObject json = new JSONObject(json_source);
			Double.parseDouble(json.getString("lat"));
			Double.parseDouble(json.getString("long"));
			itLocationMessage = true;
		}
		catch (Throwable e) {
			itLocationMessage = false;
		}
		return itLocationMessage;
	}
}

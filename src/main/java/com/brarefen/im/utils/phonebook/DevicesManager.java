/*
 * Keeps an in-memory map of devices, keyed by global id, and mirrors it to a binary file that
 * holds a length-prefixed JSON array. init loads the file, and every later change to the map
 * happens under the map's own monitor, followed by a rewrite of the file. requestDevices fetches
 * the list from the server on a background thread, and parseDevicesList swaps it into the map,
 * with mReceiving allowing only one fetch at a time. A separate group of methods, guarded by
 * mDeviceNameLock, looks up this handset's model id and name once, stores them in settings and
 * feeds them to buildDeviceId.
 */
package com.brarefen.im.utils.phonebook;

import android.os.Build;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesManager {
	
	private static final String TAG = "DevicesManager";
	
	/**
	 * Doubles as the lock for every read or write of the map and of the database file; save and
	 * read assume the caller already holds it.
	 */
	private static final Map<String, Device> mDevices = new HashMap<String, DevicesManager.Device>();
	/**
	 * File layout is a four-byte length followed by that many bytes of JSON text produced by save.
	 */
	private static final String DATABASE_FILE = FastResources.APP_DATA_PATH + "Devices.bin";
	/**
	 * True from the moment a fetch is claimed until its thread finishes; volatile so
	 * isAlreadyReceiving sees the update from the fetch thread.
	 */
	private static volatile boolean mReceiving = false;
	/**
	 * Checksum of the last server list, used so an unchanged list sends no update signal.
	 */
	private static long mChangesHash = 0;

	private static final Object mDeviceNameLock = new Object();
	/**
	 * Set while a device-name lookup task is queued or running, so repeated checks post at most
	 * one task.
	 */
	private static Boolean mQueryInProgress = false;

	/**
	 * Must run before the getters can return stored devices, since nothing else loads the file.
	 */
	public static void init()
	{
		synchronized(mDevices) {
			read();
		}
	}

	/**
	 * Overwrites the file with an empty array, so the cleared list survives a restart.
	 */
	public static void clean()
	{
		synchronized(mDevices) {
		mDevices.clear();
			save();
		}
	}
	
	/**
	 * Returns true only for a new global id; an existing entry is left untouched, with no save and
	 * no signal. A new device starts with last online time 0 and whatever status StatusManager
	 * already holds for that id.
	 */
	public static boolean insertDevice(String name, String global_id)
	{
		synchronized(mDevices) {
			Device device = mDevices.get(global_id);
			if (device == null)
		{
			device = new Device();
			device.mName = name;
			device.mGlobalId = global_id;
			device.mLastOnlineTime = 0;
			device.mLastStatus = StatusManager.getResourceStatus(global_id);
			mDevices.put(global_id, device);
			save();
				
			Signals.sendSignal(Signals.SIGNAL_DEVICES_LIST_UPDATED);
				return true;
		}
			return false;
	}
	}
	
	/**
	 * Saves and signals only when an entry was actually removed.
	 */
	public static boolean removeDevice(String global_id)
	{
		synchronized(mDevices) {
			Device removed = mDevices.remove(global_id);
			if (removed != null) {
		save();
				Signals.sendSignal(Signals.SIGNAL_DEVICES_LIST_UPDATED);
			return true;
		}
			return false;
		}
	}

	/**
	 * startReceiving claims the flag atomically, so a second call during a fetch does nothing. The
	 * thread clears the flag on every path: the early return when no profile data exists, and
	 * after the finally block for success, a non-200 reply and any exception. A failed fetch
	 * leaves the stored list unchanged.
	 */
	public static void requestDevices() 
	{
		if (startReceiving()) 
		{
			Thread getDevicesThread = new Thread("Get devices thread")
			{
				@Override
				public void run()
				{
					mReceiving = true;
					NetTools.CloseableResponse response = null;
					try
					{
						if (!ProfileDataManager.isProfileDataPresent())
						{
							mReceiving = false;
							return;
						}
						
						if (LOG.isLogEnabled()) LOG.DO (TAG, "Connecting to server");
						String url = "https://" + Addresses.getApiDevHost() + PhoneBookManager.READ_URL + FastResources.getDeviceUID() + "&deviceOnly=1";
						response = NetTools.buildSecuredGETConnection(url, true);
                        // A non-200 reply only has its body logged; the map is not touched.
                        if (response.mResponse.getStatusLine().getStatusCode()!=200)
                        {
                            String message = NetTools.readContentPossibleGZip(response.mResponse);
                            if (LOG.isLogEnabled()) LOG.DO(TAG, "Response code: " + response.mResponse.getStatusLine().getStatusCode() + " (" + message + ")");
                        }
                        else
                        {
                            if (LOG.isLogEnabled()) LOG.DO(TAG, "Reading content (" + response.mResponse.getEntity().getContentLength() + ")");
                            String str = NetTools.readContentPossibleGZip(response.mResponse);
                            JSONObject data = new JSONObject(str);
                            parseDevicesList(data.getJSONArray("devices"));
                            if (LOG.isLogEnabled()) LOG.DO(TAG, "Done");
						}
					}
					catch (Throwable e)
					{
						if (LOG.isLogEnabled()) LOG.DO(TAG, "Error while reading devices", e);
					}
					finally
					{
						if (response != null) response.close();
					}
					mReceiving = false;
				}
			};
			getDevicesThread.start();
		}
	}
	
	public static boolean isEmpty()
	{
		synchronized (mDevices)
		{
			return mDevices.size() == 0;
		}
	}
	
	public static Device getDevice(String global_id)
	{
		synchronized (mDevices)
		{
			return mDevices.get(global_id);
		}
	}

	public static int getDevicesCount()
	{
		synchronized (mDevices)
		{
			return mDevices.size();
		}
	}
	
	public static ArrayList<Device> getDevices()
	{
		synchronized (mDevices)
		{
			ArrayList<DevicesManager.Device> list = new ArrayList<DevicesManager.Device>();
			Iterator<Entry<String, Device>> iterator = mDevices.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, DevicesManager.Device> entry = iterator.next();
				list.add(entry.getValue());
			}
			Collections.sort(list);
			return list;
		}
	}
	
	public static boolean isAlreadyReceiving()
	{
		return mReceiving;
	}

	/**
	 * The check and the set happen under the class monitor, so two callers cannot both get true.
	 */
	private static synchronized boolean startReceiving()
	{
		if (mReceiving) return false;
		mReceiving = true;
		return true;
	}
	
	/**
	 * Rebuilds the map from the server list while reusing existing Device objects by global id, so
	 * references held by callers stay current. Ids missing from the new list are dropped.
	 */
	protected static void parseDevicesList(JSONArray devices) throws Throwable 
	{
		synchronized (mDevices)
		{
			Map<String, Device> savedDevices = new HashMap<String, DevicesManager.Device>();
			savedDevices.putAll(mDevices);
			mDevices.clear();
	
			// The checksum is a plain sum over entries, so the order of the list does not matter.
			// The same devices in a different order give the same total and send no signal, and a
			// status change alone never alters it.
			long hash = 0;
			for (int i = 0; i < devices.length(); i++) 
			{
				JSONObject deviceNode = devices.getJSONObject(i);
				String name = deviceNode.optString("name");
				String globalId = deviceNode.optString("globalId");
				long lastLogin = deviceNode.optLong("lastLogin");
				long active = deviceNode.optLong("active");
				if (LOG.isLogEnabled()) LOG.DO(TAG, "-> " + name + " : " + globalId + " : active=" + active);
				
				// This one fixed global id is skipped and is never stored or counted in the
				// checksum.
				if (globalId.equals("b2c79ad7dcf03ba266dc0885e1266675")) {
					if (LOG.isLogEnabled()) LOG.DO(TAG, "--> Ignoring desktop phonebook");
				}
				else
				{
					hash += name.hashCode() + globalId.hashCode() + lastLogin + active;
					Device device = savedDevices.get(globalId);
					if (device == null) device = new Device();
					
					device.mName = name;
					device.mGlobalId = globalId;
		
					device.mLastOnlineTime = lastLogin;
					// The status comes from StatusManager rather than the server reply.
					device.mLastStatus = StatusManager.getResourceStatus(globalId);
					device.mActive = active;
					mDevices.put(globalId, device);
				}
			}
			save();
			if (mChangesHash != hash) Signals.sendSignal(Signals.SIGNAL_DEVICES_LIST_UPDATED);
			mChangesHash = hash;
		}
	}

	/**
	 * StatusManager is updated even for an id that is not in the map. Only a change into offline
	 * stamps the current UTC time as last online time. The change is not written to the file, and
	 * a signal is sent for a known device even when the status is unchanged.
	 */
	public static void updateDeviceStatus(String resourceGlobalId, int status)
	{
		StatusManager.setResourceStatus(resourceGlobalId, status);
		synchronized (mDevices)
		{
			Device device = mDevices.get(resourceGlobalId);
			if (device != null)
			{
				if (status != device.mLastStatus && status == TalkStatus.SRV_STATUS_OFFLINE)
				{
					device.mLastOnlineTime = TimeUtils.currentUTCNotAutoReset();
				}
				device.mLastStatus = status;
				Signals.sendSignal(Signals.SIGNAL_DEVICES_LIST_UPDATED);
			}
		}
	}
	
	public static void resetDevicesStatuses()
	{
		// The signal at the end is sent outside the map lock.
		StatusManager.clearResourcesMap();
		synchronized (mDevices)
		{
			Iterator<Entry<String, Device>> it = mDevices.entrySet().iterator();
			while (it.hasNext())
			{
				Entry<String, Device> pairs = it.next();
		Device device = pairs.getValue();
				device.mLastStatus = TalkStatus.SRV_STATUS_OFFLINE;
			}
		save();
		}
		Signals.sendSignal(Signals.SIGNAL_DEVICES_LIST_UPDATED);
	}
	
	/**
	 * Produces three lines: "[android]", the stored name id and the stored name. If either setting
	 * is empty, it produces "[android]", an empty line and "[mobile]". parseDeviceString splits
	 * this format back apart.
	 */
	public static String buildDeviceId()
	{
		StringBuilder buf = new StringBuilder();
		String name_id = retrieveDeviceNameId();
		String name = retrieveDeviceName();
		if (StringUtils.isEmpty(name_id) || StringUtils.isEmpty(name)) 
		{
			buf.append("[android]").append("\n");
			buf.append("\n");
			buf.append("[mobile]");
		}
		else
		{
			buf.append("[android]").append("\n");
			buf.append(name_id).append("\n");
			buf.append(name);
		}
		return buf.toString();
	}
	
	/**
	 * Runs a lookup only when no name id is stored yet. The task sends the handset's Build device,
	 * manufacturer and brand to the server, and stores the id and name only when both are
	 * non-empty. Any error is ignored. The flag is cleared at the end so a later call can retry.
	 */
	public static void checkDeviceNameIsPresent()
	{
		String id;
		synchronized (mDeviceNameLock)
		{
			id = SettingsManager.getStringSetting("device_name_id");
		}
		if (LOG.isLogEnabled()) LOG.DO(TAG, "Saved id: " + id);
		if (id == null)
		{
			synchronized (mDeviceNameLock)
			{
				if (mQueryInProgress) return;
				mQueryInProgress = true;
			}
			
			MTTask queryNameTask = new MTTask() {
				
				@Override
				public void execute() {
					synchronized (mDeviceNameLock)
					{
						mQueryInProgress = true;
					}
                    String url = "https://" + Addresses.getApiDevHost() + "/get_dev_info.php?hardid=" + URLEncoder.encode(Build.DEVICE) + "&brand=" + URLEncoder.encode(Build.MANUFACTURER) + "&obrand=" + URLEncoder.encode(Build.BRAND);
					if (LOG.isLogEnabled()) LOG.DO(TAG, "Accessing: " + url);
					
					NetTools.CloseableResponse response = null;
					try
					{
						response = NetTools.buildSecuredGETConnection(url, false);
						String json = NetTools.readContentPossibleGZip(response.mResponse);
						if (LOG.isLogEnabled()) LOG.DO(TAG, "Received response: " + json);
						JSONObject parser = new JSONObject(json);
						if (parser.optString("result") != null)
						{
							String devId = parser.getString("id");
							String devName = parser.getString("name");
							if (!StringUtils.isEmpty(devName) && !StringUtils.isEmpty(devId))
							{
								synchronized (mDeviceNameLock)
								{
									if (LOG.isLogEnabled()) LOG.DO(TAG, "Received info: " + devId + "@" + devName);
									SettingsManager.putString("device_name_id", devId);
									SettingsManager.putString("device_name", devName);
								}
							}
						}
					}
					catch (Throwable e) { }
					finally
					{
						if (response != null) response.close();
					}
					
					synchronized (mDeviceNameLock)
					{
						mQueryInProgress = false;
					}
				}
			};
			
			// Runs on the "misc_workline" queue, not the caller's thread.
			MT.post("misc_workline", queryNameTask);
		}
	}
	
	public static String retrieveDeviceNameId()
	{
		String id;
		synchronized (mDeviceNameLock)
		{
			id = SettingsManager.getStringSetting("device_name_id");
		}
		return id;
	}
	
	public static String retrieveDeviceName()
	{
		String name;
		synchronized (mDeviceNameLock)
		{
			name = SettingsManager.getStringSetting("device_name");
		}
		return name;
	}
	
	/**
	 * A device counts as active only when the server sent active equal to 1; an unknown id gives
	 * false.
	 */
	public static boolean checkIsDevicePushTokenActive(String deviceID)
	{
		boolean result = false;
		synchronized (mDevices)
		{
			Device device = mDevices.get(deviceID);
			if (device != null)
			{
				result = (device.mActive == 1);
			}
		}
		return result;
	}
	
	/**
	 * Always returns three elements. For example, "[android]\n\n[mobile]" splits into "[android]",
	 * "" and "[mobile]". Any string that does not split into exactly three parts, such as one
	 * ending in a newline, whose trailing empty part split drops, yields three empty strings.
	 */
	public static String[] parseDeviceString(String value)
	{
		String[] res = {"", "", ""};
		if (StringUtils.isEmpty(value)) return res;
		res = value.split("\n");
		if (res.length != 3) res = new String[] {"", "", ""};
		return res;
	}
	
	/**
	 * Called only from init, under the map lock. Each loaded device also pushes its saved status
	 * into StatusManager. A missing file or any parse error leaves the map empty.
	 */
	private static void read()
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(new FileInputStream(DATABASE_FILE));
			int recordCount = stream.readInt();
			byte[] bytes = new byte[recordCount];
			stream.read(bytes);
			
			String json = new String(bytes);
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Deserialized string " + json);
			JSONArray ja = new JSONArray(json);

			for (int i = 0; i < ja.length(); i++)
			{
				final Device device = new Device(ja.getJSONObject(i));
				mDevices.put(device.mGlobalId, device);
				StatusManager.setResourceStatus(device.mGlobalId, device.mLastStatus);
			}

			if (LOG.isLogEnabled()) LOG.DO(TAG, "Devices read success.");
		}
		catch (FileNotFoundException e)
		{
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Error occurred when deserializing. File is not found.");
			mDevices.clear();
		}
		catch (Throwable e)
		{
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Error occurred when deserializing", e);
			mDevices.clear();
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Throwable strangeException)
				{
				}
			}
		}
	}
	
	/**
	 * Writes devices in map iteration order, so the file order is not the sorted order. Failures
	 * are only logged, and the previous file contents may be lost.
	 */
	private static void save()
	{
		DataOutputStream stream = null;
		try 
		{ 
			JSONArray ja = new JSONArray();
			Iterator<Device> iterator = mDevices.values().iterator();
			while (iterator.hasNext())
			{
				ja.put(iterator.next().serialize());
			}
			
			String json = ja.toString();
			byte[] bytes = json.getBytes();

			stream = new DataOutputStream(new FileOutputStream(DATABASE_FILE));
			stream.writeInt(bytes.length);
			stream.write(bytes, 0, bytes.length);
		}
		catch (Throwable e)
		{
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Error occurred when serializing", e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Throwable strangeException)
				{
				}
			}
		}
	}
	
	/**
	 * Public entry for callers outside this class, because save itself takes no lock.
	 */
	public static void saveA() {
		synchronized (mDevices)
		{
			save();
		}
	}
	
	/**
	 * Fields are written directly by DevicesManager; callers outside it only read them through the
	 * getters.
	 */
	public static class Device implements Comparable<Device>
	{
		private String mName;
		private int mLastStatus;
		/**
		 * Kept in the server's units; getLastOnlineTime multiplies it by 1000 before converting it
		 * with TimeUtils.toLocal.
		 */
		private long mLastOnlineTime;
		private String mGlobalId;
		/**
		 * Holds the server's active value, where 1 means active.
		 */
		private long mActive;
		
		public Device() { }
		
		/**
		 * Reads the keys written by serialize, which differ from the server's field names; a
		 * missing key throws, and read then discards the whole list.
		 */
		public Device(JSONObject json) throws Throwable
		{
			mName = json.getString("name");
			mLastStatus = json.getInt("last_status");
			mLastOnlineTime = json.getLong("last_online_time");
			mGlobalId = json.getString("global_id");
			mActive = json.getLong("active");
		}
		
		private JSONObject serialize() throws Throwable
		{
			JSONObject json = new JSONObject();
			json.put("name", mName);
			json.put("last_status", mLastStatus);
			json.put("last_online_time", mLastOnlineTime);
			json.put("global_id", mGlobalId);
			json.put("active", mActive);
			return json;
		}
		
		public String getName() { return mName; }
		public int getLastStatus() { return mLastStatus; }
		public long getLastOnlineTime() { return TimeUtils.toLocal(mLastOnlineTime*1000); }
		public String getGlobalId() { return mGlobalId; }
		public boolean isActive() { return mActive == 1; }
		
		/**
		 * Orders this handset's own device first, then devices with a higher TalkStatus weight,
		 * then names compared case-insensitively. For example, two other devices with equal weight
		 * named "b" and "A" sort as "A" then "b".
		 */
		@Override
		public int compareTo(Device other)
		{
			int result;
			if (mGlobalId.equals(FastResources.getDeviceUID())) result = -1;
			else if (other.mGlobalId.equals(FastResources.getDeviceUID())) result = 1;
			else
			{
				int thisWeight = TalkStatus.getStatusWeight(mLastStatus);
				int otherWeight = TalkStatus.getStatusWeight(other.mLastStatus);
				if (thisWeight > otherWeight) result = -1;
				else if (thisWeight < otherWeight) result = 1;
				else
				{
					result = mName.compareToIgnoreCase(other.mName);
				}
			}
			return(result);
		}
	}
	
}

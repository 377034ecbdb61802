/*
 * Caches one small map image per coordinate pair, in memory and on disk. Entries live in a shared
 * map keyed by "latitude x longitude". Callers of requestMap and isMapBroken create entries
 * through getInfo, which first tries to restore the entry from a file. A background thread started
 * by init polls for entries not yet received, downloads a 256x256 static map for each, and stores
 * either the bitmap or the broken flag. It then writes the entry back to disk and sends
 * SIGNAL_GOOGLE_MAP_LOADED with the key, so callers that got null can ask again. Without init, new
 * entries are never fetched.
 */
package com.brarefen.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.talkproto.Addresses;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class GoogleMapsCache
{
    /**
     * Holds the cache and also serves as the lock for map lookups and for the loader's result
     * writes.
     */
    private static final HashMap<String, Info> mInfos = new HashMap<String, GoogleMapsCache.Info>();

    private static Thread mMapsLoader;

    public static void init()
    {
        mMapsLoader = new Thread()
        {
            @Override
            public void run()
            {
                // Runs for the life of the process. Errors while sleeping are swallowed, so an
                // interrupt does not stop the loop.
                for (;;)
                {
                    // Picks the first unreceived entry in HashMap iteration order, with no
                    // priority. When none is pending, the thread waits 1.5 s before polling again.
                    Info empty = getEmpty();

                    if (empty == null)
                    {
                        try
                        {
                            Thread.sleep(1500);
                        }
                        catch (Throwable e)
                        {

                        }
                    }
                    else
                    {
                        // Every path through performMapRequest ends with mInfoReceived set to
                        // true, so an entry is picked only once unless reloadMap resets it.
                        performMapRequest(empty);
                    }
                }
            }
        };

        mMapsLoader.start();
    }

    private static Info getEmpty()
    {
        synchronized (mInfos)
        {
            for (Map.Entry<String, Info> cursor : mInfos.entrySet())
                if (!cursor.getValue().mInfoReceived)
                    return cursor.getValue();

            return null;
        }
    }

    private static void performMapRequest(Info info)
    {
        // Clears any broken mark left by an earlier attempt before retrying.
        info.mFlags = FlagUtils.removeFlag(info.mFlags, Info.FLAG_BROKEN);

        // For 55.75, 37.61 both center and marker get "55.75<suffix>,37.61<suffix>", with zoom 14
        // and size 256x256, over plain http.
        String url_string = "http://" + Addresses.getMapsHost() + "/maps/api/staticmap?center=" + info.mLatitude + "%C2%B0," + info.mLongitude + "%C2%B0&markers=color:blue%7C" + info.mLatitude + "%C2%B0," + info.mLongitude
                + "%C2%B0&zoom=14&size=256x256&sensor=false";

        try
        {
            NetTools.CloseableResponse closeable = NetTools.buildUnsecuredGETConnection(url_string, false);
            Bitmap map;

            // The response is decoded before the finally block closes the connection, and the
            // connection is closed even when the status check throws.
            try
            {
                HttpResponse response = closeable.mResponse;
                int response_code = response.getStatusLine().getStatusCode();

                // A non-200 status is thrown here and ends in the catch below, which marks the
                // entry broken.
                if (response_code != 200)
                    throw new RuntimeException("Invalid response code: " + response_code);

                map = BitmapFactory.decodeStream(response.getEntity().getContent());
            }
            finally
            {
                closeable.close();
            }

            // BitmapFactory returns null when the bytes are not a decodable image; this is treated
            // as a failure as well.
            if (map == null)
                throw new RuntimeException("Map is null");

            synchronized (mInfos)
            {
                info.mMap = map;
                info.mInfoReceived = true;
                info.mFlags = FlagUtils.removeFlag(info.mFlags, Info.FLAG_BROKEN);

                // Rebuilt from the stored doubles the same way requestMap builds its key, for
                // example "55.75x37.61", so the signal matches the caller's key.
                String id = String.valueOf(info.mLatitude + "x" + info.mLongitude);
                info.plant(id);

                Signals.sendSignal(Signals.SIGNAL_GOOGLE_MAP_LOADED, id);
            }
        }
        catch (Throwable e)
        {
            // A failure still counts as received, so the loader does not retry in a loop. The
            // broken flag is written to disk, so the state survives a restart.
            synchronized (mInfos)
            {
                info.mInfoReceived = true;
                info.mFlags = FlagUtils.addFlag(info.mFlags, Info.FLAG_BROKEN);

                String id = String.valueOf(info.mLatitude + "x" + info.mLongitude);
                info.plant(id);

                Signals.sendSignal(Signals.SIGNAL_GOOGLE_MAP_LOADED, id);
            }
        }
    }

    public static Bitmap requestMap(MapMessage message)
    {
        return requestMap(message.getLatitude(), message.getLongitude());
    }

    /**
     * Returns null while the fetch is pending. The first call creates the entry, which queues it
     * for the loader.
     */
    public static Bitmap requestMap(double latitude, double longitude)
    {
        String id = String.valueOf(latitude + "x" + longitude);
        Info info = getInfo(id, latitude, longitude, false);

        return !info.mInfoReceived ? null : info.mMap;
    }

    /**
     * Floats print differently from doubles, so a key built from them may not match the stored
     * key. The scan therefore compares the stored coordinates narrowed to float and reuses the
     * matching key; if several match, the last one iterated wins.
     */
    public static void reloadMap(float latitude, float longitude)
    {
        String id = String.valueOf(latitude + "x" + longitude);

        synchronized (mInfos)
        {
            for (Map.Entry<String, Info> cursor : mInfos.entrySet())
                if ((float) cursor.getValue().mLatitude == latitude && (float) cursor.getValue().mLongitude == longitude)
                    id = cursor.getKey();
        }

        // Resetting mInfoReceived makes getEmpty offer the entry to the loader again. If nothing
        // matched, a new entry is created with the widened float coordinates.
        getInfo(id, latitude, longitude, true);
    }

    public static boolean isMapBroken(MapMessage message)
    {
        return isMapBroken(message.getLatitude(), message.getLongitude());
    }

    /**
     * Returns false while pending; true only once a received entry carries FLAG_BROKEN.
     */
    public static boolean isMapBroken(double latitude, double longitude)
    {
        String id = String.valueOf(latitude + "x" + longitude);
        Info info = getInfo(id, latitude, longitude, false);

        return info.mInfoReceived ? FlagUtils.checkFlag(info.mFlags, Info.FLAG_BROKEN) : false;
    }

    /**
     * On a miss, extract restores the entry from disk, or returns a fresh, unreceived one.
     * Coordinates are not stored in the file, so they are set here either way.
     */
    private static Info getInfo(String id, double latitude, double longitude, boolean force_reload)
    {
        Info info;

        synchronized (mInfos)
        {
            info = mInfos.get(id);

            if (info == null)
            {
                info = Info.extract(id);
                info.mLatitude = latitude;
                info.mLongitude = longitude;

                mInfos.put(id, info);
            }
        }

        // Set outside the lock; only reloadMap passes true.
        if (force_reload)
            info.mInfoReceived = false;

        return info;
    }

    private static class Info
    {
        /**
         * Bit 0 of mFlags marks a fetch that ended in failure.
         */
        private static long FLAG_BROKEN = 0x0000000000000001;

        private double mLatitude, mLongitude;

        private long mFlags;

        private Bitmap mMap;
        /**
         * True once a fetch has finished, successfully or not, or once the entry was restored from
         * disk. False means the loader will pick the entry up.
         */
        private boolean mInfoReceived;

        /**
         * File layout: flags as an 8-byte big-endian long, then one byte (1 if a PNG follows, else
         * 0), then the PNG bytes. Nothing is written for entries not yet received, and write
         * errors are ignored.
         */
        private void plant(String id)
        {
            if (mInfoReceived)
            {
                String file = FastResources.MAPS_DATA_PATH + id;
                DataOutputStream dos = null;

                try
                {
                    dos = new DataOutputStream(new FileOutputStream(file));
                    dos.writeLong(mFlags);

                    if (mMap != null)
                    {
                        dos.write(1);
                        mMap.compress(Bitmap.CompressFormat.PNG, 100, dos);
                    }
                    else
                        dos.write(0);
                }
                catch (Throwable e)
                {

                }

                if (dos != null)
                {
                    try
                    {
                        dos.close();
                    }
                    catch (Throwable e)
                    {

                    }
                }
            }
        }

        /**
         * Reads the layout written by plant. An empty id, a missing file or any read error yields
         * a fresh unreceived Info, which the loader will then fetch.
         */
        private static Info extract(String id)
        {
            if (StringUtils.isEmpty(id))
                return new Info();

            String file = FastResources.MAPS_DATA_PATH + id;
            DataInputStream dis = null;

            try
            {
                dis = new DataInputStream(new FileInputStream(file));

                Info info = new Info();

                info.mFlags = dis.readLong();

                // A marker of 0 restores only the flags, so a stored broken entry comes back with
                // no bitmap.
                if (dis.read() == 1)
                    info.mMap = BitmapFactory.decodeStream(dis);

                // Marked received so restored entries are not downloaded again.
                info.mInfoReceived = true;

                try
                {
                    dis.close();
                }
                catch (Throwable e)
                {

                }

                return info;
            }
            catch (Throwable e)
            {

            }

            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Throwable e)
                {

                }
            }

            return new Info();
        }
    }
}

/*
 * Keeps a local SQLite table of contacts' names and avatar ids, plus avatar images on disk and in
 * a memory cache, and fetches whatever is missing from the server. Server replies, whether from
 * requestVCard, RequestsProcessor or grabbed FastFillContainer maps, go through insertComplexEntry
 * or insertAvatarMetaInfoEntry into both the table and the MetaInfo map, under mLock. A stored
 * avatar id leads to checkForAvatarRequest, which queues an AvatarsRequestProcessor download whose
 * result Avatar writes as a PNG file named by the MD5 of the id. Readers such as getNameForPartner
 * and requestAvatar try memory first, then the table or the file. init must run before any
 * database call, and each processor keeps pending, failed and in-progress sets that stop duplicate
 * requests and let a connection loss cancel running work.
 */
package com.brarefen.im.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.data.files.HttpHelper;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.Method;
import com.brarefen.im.data.talkproto.TalkPacket;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MD5;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.SHA1;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.multithreading.RubberedThreadPoolExecutor;
import com.brarefen.im.utils.phonebook.PachedApache;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class VCardsBaseA
{
    private static final String TAG = "VCardsBase";

    /**
     * Schema version kept under MODULE_VERSION_ID in settings. init drops the names table when the
     * stored value is non-negative and differs from it, so raising this constant wipes all cached
     * names on the next start.
     */
    public static final int MODULE_VERSION = 17;
    private static final String DATABASE_FILE = FastResources.PROFILE_DATA_PATH + "names.db";
    private static final String MODULE_VERSION_ID = "HTTPS:NamesDatabase:Version";

    /**
     * Null until init runs, and every query method dereferences it, so init must come first. init
     * also turns off the database's own locking, which leaves mLock to serialize access.
     */
    private static SQLiteDatabase mDatabase;

    /**
     * One MetaInfo per partner id, filled on reads and writes and emptied by clear. Keys are the
     * ids exactly as each caller passes them: getNameForPartnerImpl uses the corrected id, while
     * insertComplexEntry and requestAvatarPath use the id as given.
     */
    private static Map<String, MetaInfo> mDatabaseCache = new HashMap<String, MetaInfo>();
    /**
     * Guards mDatabase and mDatabaseCache. AvatarsRequestProcessor and RequestsProcessor each have
     * a separate lock with the same name.
     */
    private static final Object mLock = new Object();

    /**
     * Shared HTTP client for the background avatar downloads. performAvatarRequestImpl releases
     * each response in its finally block so the client's connections are freed.
     */
    private static final HttpClient mRequestsProcessor = PachedApache.getNewHttpClient();

    /**
     * Opens the names database, dropping the old table when the stored version differs
     */
    public static void init()
    {
        synchronized(mLock)
        {
            // A negative stored value leaves the table in place and writes no version. Only a
            // non-negative value that differs from MODULE_VERSION triggers the reset below.
            int current_version = SettingsManager.getInteger(MODULE_VERSION_ID);
            // Creates the file if it is missing. NO_LOCALIZED_COLLATORS skips Android's
            // locale-specific collator setup.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            if(   current_version >= 0
                    && current_version != MODULE_VERSION)
            {
                // The drop is wrapped because the table may not exist yet. A failure is swallowed
                // and the new version is still written, so the reset runs once per version change.
                try
                {
                    db.execSQL("drop table " + TABLE_NAME);
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }

                SettingsManager.putInteger(MODULE_VERSION_ID, MODULE_VERSION);
                SettingsManager.putBoolean("initial_vcards_requested17", false);

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Data erased due to diff version");
            }

            // Column order here fixes the cursor indexes used with select * elsewhere: 0 _id, 1
            // partner_id, 2 first_name, 3 last_name, 4 avatar_id. Adding or reordering columns
            // changes what every getString(n) call reads.
            StringBuilder create_table_query = new StringBuilder(128);

            create_table_query.append("create table if not exists ").append(TABLE_NAME).append(" (");
            create_table_query.append(COLUMN_ID).append(" integer primary key autoincrement, ");
            create_table_query.append(COLUMN_PARTNER_ID).append(" text, ");
            create_table_query.append(COLUMN_FIRST_NAME).append(" text, ");
            create_table_query.append(COLUMN_LAST_NAME).append(" text,");
            create_table_query.append(COLUMN_AVATAR_ID).append(" text)");

            db.execSQL(create_table_query.toString());
            // Indexes partner_id, the column that every lookup and update in this class filters
            // by.
            db.execSQL("create index if not exists idx_partner_id on " + TABLE_NAME + " (" + COLUMN_PARTNER_ID + ")");

            // With SQLite's own locking off, the Java monitor mLock is what keeps concurrent
            // callers apart.
            db.setLockingEnabled(false);

            // Assigned last, so mDatabase becomes visible only after the table and index exist.
            mDatabase = db;
        }
    }

    private static final String TABLE_NAME = "names_table";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PARTNER_ID = "partner_id";
    private static final String COLUMN_FIRST_NAME = "first_name";
    private static final String COLUMN_LAST_NAME = "last_name";
    private static final String COLUMN_AVATAR_ID = "avatar_id";

    /**
     * onVCardResultFailed receives the server status code when the packet is not OK, and -1 for
     * any local error in requestVCard.
     */
    public interface OnVCardResultListener
    {
        public void onVCardEmpty();
        public void onVCardResult(Bitmap avatar_bitmap, String avatar_hash, String avatar_id, String first_name, String last_name);
        public void onVCardResultFailed(int error_code);
    }

    public interface OnVCardSaveListener
    {
        public void onVCardSaveResult(boolean success);
    }

    /**
     * Suffix that correct() appends to bare ids, so that cache keys, table rows and avatar file
     * names agree on one form.
     */
    private static final String JID_DOMAIN = "@im-service.example";

    /**
     * Returns the stored schema version. restoreVersion writes a given value back, and init
     * compares that value on its next run.
     */
    public static int getVersion()
    {
        return SettingsManager.getInteger(MODULE_VERSION_ID);
    }

    public static void restoreVersion(int version)
    {
        SettingsManager.putInteger(MODULE_VERSION_ID, version);
    }

    /**
     * Wipes the table rows, the name cache, both processors' bookkeeping, the avatar memory cache
     * and every avatar file, all while holding mLock, so a name lookup never sees a half-cleared
     * state. The table itself stays, so init need not run again.
     */
    public static void clear()
    {
        synchronized(mLock)
        {
            // This guard lets clear run before init without a NullPointerException.
            if(mDatabase != null)
            {
                mDatabase.delete(TABLE_NAME, null, null);
            }

            mDatabaseCache.clear();

            RequestsProcessor.clear();
            AvatarsRequestProcessor.clearCachedAvatars();
            FileUtils.clearDirectory(FastResources.VCARDS_DATA_PATH);

            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Cleanup performed");
        }
    }

    /**
     * Forgets in-flight and pending requests on both processors. Tasks that are still running find
     * their handles gone, so they drop their bookkeeping.
     */
    public static void handleConnectionAborted()
    {
        RequestsProcessor.handleConnectionAborted();
        AvatarsRequestProcessor.handleConnectionAborted();
    }

    /**
     * Only RequestsProcessor acts here, by emptying its failed set so those ids can be requested
     * again. AvatarsRequestProcessor's handler is empty, so avatar failures stay recorded.
     */
    public static void handleConnectionRestored()
    {
        RequestsProcessor.handleConnectionRestored();
        AvatarsRequestProcessor.handleConnectionRestored();
    }

    /**
     * Counts every row, so a table holding only avatar-only rows is still non-empty. It throws if
     * init has not run.
     */
    public static boolean isDBEmpty()
    {
        synchronized(mLock)
        {
            Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME, null);

            boolean result = c.getCount() == 0;

            c.close();

            return result;
        }
    }

    /**
     * Walks every row and queues an avatar download for each partner that has a stored avatar id
     * but no avatar file yet. It holds mLock while checkForAvatarRequest takes
     * AvatarsRequestProcessor.mLock inside, so the lock order is names first, avatars second.
     */
    public static void checkIfAnyAvatarsNeedToBeRequested()
    {
        synchronized(mLock)
        {
            Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME, null);

            int count = c.getCount();

            if(count > 0)
            {
                c.moveToFirst();

                for(int i = 0; i < count; ++i)
                {
                    // Indexes 1 and 4 are partner_id and avatar_id, following the create statement
                    // in init.
                    String partner_id = c.getString(1);
                    String avatar_id = c.getString(4);

                    if(!StringUtils.isEmpty(partner_id) && !StringUtils.isEmpty(avatar_id))
                    {
                        checkForAvatarRequest(partner_id, avatar_id);
                    }

                    c.moveToNext();
                }
            }

            c.close();
        }
    }

    /**
     * Requests the vcard of the given user: first the name and avatar id,
     * then the avatar image itself.
     *
     * @param jid_ - JID to request data by
     * @param callback - callback which will be invoked with the result of the request
     */
    public static void requestVCard(String jid_, final OnVCardResultListener callback)
    {
        // A bare id gets the domain suffix, so the server request and the self-check below both
        // use the full JID.
        final String jid = correct(jid_);

        Method method = new Method(Addresses.getMethodGetVCards());

        JSONArray jids = new JSONArray();

        jids.put(jid);

        method.putArgument("userJids", jids);

        // Each outcome calls one of the listener's three methods. The exception: if onVCardResult
        // or onVCardEmpty itself throws, the catch below also calls onVCardResultFailed(-1).
        method.execute(new Method.Callback() {

            @Override
            public void onResult(TalkPacket packet) {
                // A server-side failure passes the packet's status code through. Local failures
                // further down report -1.
                if(!packet.itIsOk()) {
                    callback.onVCardResultFailed(packet.getStatusCode());

                    return;
                }

                NetTools.CloseableResponse response = null;

                try {
                    // Only the first array element is read. An empty array, or a missing
                    // firstName, lastName or avatar key, throws (org.json getString) and ends in
                    // onVCardResultFailed(-1).
                    JSONArray content = packet.getDataAsArray();
                    JSONObject user_data = content.getJSONObject(0);
                    String first_name = user_data.getString("firstName");
                    String last_name = user_data.getString("lastName");
                    String avatar = user_data.getString("avatar");

                    // The avatar request is opened before the name is checked, so an empty vcard
                    // still costs one request. A null response fails the whole call even when the
                    // names were present.
                    response = NetTools.buildSecuredGETConnection("https://" + Addresses.getFilesDevHost() +
                            "/avatars/" + avatar, false);

                    if(response == null)
                        throw new IOException("Response is null");

                    StatusLine status = response.mResponse.getStatusLine();
                    int response_code = status.getStatusCode();

                    Bitmap avatar_bitmap = null;
                    String avatar_hash = null;

                    if(!StringUtils.isEmpty(first_name)) {
                        if(response_code != 200) {
                            if(LOG.isLogEnabled())
                                LOG.DO(TAG, "Avatar is not available for user '" + jid + "' (" + response_code + ")");
                        }
                        else {
                            byte[] bin = NetTools.readContentCompletelyAsArray(response.mResponse.getEntity().getContent());

                            // A body that BitmapFactory cannot decode leads to the exception
                            // below, so the caller gets onVCardResultFailed(-1) rather than a
                            // result without an avatar.
                            avatar_bitmap = BitmapFactory.decodeByteArray(bin, 0, bin.length);

                            if(avatar_bitmap == null)
                                throw new RuntimeException("Unable to decode avatar image");

                            // The hash is taken over the raw downloaded bytes, not the decoded
                            // bitmap.
                            avatar_hash = SHA1.getSha1HashString(bin);
                        }
                    }

                    // A vcard is reported when it has a first name; a non-200 avatar response
                    // leaves its avatar and hash null. A missing first name goes to onVCardEmpty,
                    // and the avatar body is read only when a first name exists.
                    if(StringUtils.isEmpty(first_name)) {
                        if(LOG.isLogEnabled())
                            LOG.DO(TAG, "VCard is empty for '" + jid + "'");

                        // When the empty vcard belongs to the signed-in user,
                        // ProfileDataManager.resetVCardData is also called before the listener
                        // hears onVCardEmpty.
                        if(ProfileDataManager.getJID().equals(jid)) {
                            ProfileDataManager.resetVCardData();

                            if(LOG.isLogEnabled())
                                LOG.DO(TAG, "Self info erased");
                        }

                        callback.onVCardEmpty();
                    }
                    else {
                        // The avatar id passed on is the raw server value, even when the download
                        // returned non-200 and the bitmap and hash are null.
                        callback.onVCardResult(avatar_bitmap, avatar_hash,
                                avatar, first_name, last_name);
                    }
                } catch (Throwable t) {
                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Error while reading result for '" + jid + "'", t);

                    callback.onVCardResultFailed(-1);
                } finally {
                    // The finally block closes the response on every exit, including the throws
                    // above.
                    if(response != null)
                        response.close();
                }
            }
        });
    }

    /**
     * Blocking download of one avatar by id. It touches neither the avatar files nor the caches,
     * and jid appears only in diagnostic text. Returns null for a null response, a non-200 status,
     * an undecodable body or any exception.
     */
    public static Bitmap retrieveAvatarSync(String jid, String avatar_id)
    {
        NetTools.CloseableResponse response = null;

        try {

            response = NetTools.buildSecuredGETConnection("https://" + Addresses.getFilesDevHost() +
                    "/avatars/" + avatar_id, false);

            if(response == null) {
                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Direct avatar request failed for '" + jid + "' due to null response");

                return null;
            }

            StatusLine status = response.mResponse.getStatusLine();
            int response_code = status.getStatusCode();

            if(response_code != 200) {
                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Direct avatar request failed for '" + jid + "' due to invalid response code: " + response_code);

                return null;
            }

            byte[] bin = NetTools.readContentCompletelyAsArray(response.mResponse.getEntity().getContent());

            Bitmap avatar_bitmap = BitmapFactory.decodeByteArray(bin, 0, bin.length);

            // Thrown so that a decode failure takes the same catch path and the method returns
            // null.
            if(avatar_bitmap == null)
                throw new RuntimeException("Unable to decode avatar image");

            return avatar_bitmap;

        } catch (Throwable t) {
            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Direct avatar request failed for '" + jid + "' due to error", t);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return null;
    }

    /**
     * Uploads the current user's avatar and then the new name.
     *
     * @param listener - receives the result of the upload
     * @param name - new first name
     * @param surname - new last name
     * @param avatar - new avatar
     */
    public final static void saveCurrentVCardOnServer(final OnVCardSaveListener listener, final String name, final String surname,
                                                      final Bitmap avatar) {
        // The task is handed to Method.executeInQueue. The listener is called from inside that
        // task, on whatever thread runs it.
        Method.executeInQueue(new MTTask() {

            @Override
            public void execute() {
                //1) upload selected image
                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Uploading avatar: " + avatar.getWidth() + "@" + avatar.getHeight());

                // The name is sent only after the avatar upload succeeds. A failed avatar ends
                // with onVCardSaveResult(false) and the server name untouched.
                boolean avatar_success = uploadAvatar(avatar);

                if(!avatar_success) {
                    // Analytics event with the fixed code -24 for an avatar failure. A name
                    // failure below reports the server status code under the same event name.
                    CustomEventParams params = new CustomEventParams();

                    params.putInteger("ErrorCode", -24);
                    DevToDev.customEvent("Reg profile update fail", params);

                    listener.onVCardSaveResult(false);
                }
                else {
                    //2) upload the new name

                    Method method = new Method(Addresses.getMethodChangeName());

                    method.putArgument("firstName", name);
                    method.putArgument("lastName", surname);

                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Uploading name: " + name + "@" + surname);

                    // Blocks inside the queued task until the reply packet returns, so the
                    // listener sees the final outcome.
                    TalkPacket packet = method.executeSync(true);

                    if(!packet.itIsOk()) {
                        CustomEventParams params = new CustomEventParams();

                        params.putInteger("ErrorCode", packet.getStatusCode());
                        DevToDev.customEvent("Reg profile update fail", params);

                        listener.onVCardSaveResult(false);
                    }
                    else{
                        listener.onVCardSaveResult(true);
                    }
                }
            }
        });
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value 100 has no effect, then
     * hands the bytes to HttpHelper.performUploadAvatar. Any exception, including a null bitmap or
     * an encoding failure, yields false instead of propagating.
     */
    private static boolean uploadAvatar(Bitmap avatar) {
        boolean result;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);

            result = HttpHelper.performUploadAvatar(baos.toByteArray());
        } catch (Throwable t) {
            t.printStackTrace();

            result = false;
        }

        return result;
    }

    /**
     * Outcome of uploadSocialData. On success, mSuccess is true, mErrorCode is 0 and
     * mConvertedAvatar holds the image downloaded from the server. On failure, mErrorCode tells
     * which step failed, and an exception leaves the Java defaults false, 0 and null.
     */
    public static class SocialUploadResult
    {
        public boolean mSuccess;
        public int mErrorCode;
        public Bitmap mConvertedAvatar;

        /**
         * Private, but still reachable from the enclosing class, which is the only place that
         * fills a result.
         */
        private void set(boolean success, int error_code, Bitmap avatar)
        {
            mSuccess = success;
            mErrorCode = error_code;
            mConvertedAvatar = avatar;
        }
    }

    /**
     * Makes two blocking GETs: the first sends the names and the avatar value as query parameters,
     * and the second downloads the user's avatar. Error codes by step: -1 for no first response,
     * the HTTP status for a non-200 first reply, -2 for no second response, the status OR 20000
     * for a non-200 second reply, and -3 for an undecodable image.
     */
    public static SocialUploadResult uploadSocialData(String first_name, String last_name, String avatar)
    {
        SocialUploadResult result = new SocialUploadResult();

        NetTools.CloseableResponse response = null;

        try {
            // Uri.encode escapes each value, so spaces or an ampersand in a name cannot split the
            // query string.
            String url = "https://" + Addresses.getFilesDevHost() + "/save_social_info.php?useravatar=" + Uri.encode(avatar) + "&firstName=" + Uri.encode(first_name) + "&lastName=" + Uri.encode(last_name);

            if(LOG.isLogEnabled())
                LOG.DO(TAG, "uploadSocialData: step 1: " + url);

            response = NetTools.buildSecuredGETConnection(url, false);

            if(response == null) {
                result.set(false, -1, null);

                return result;
            }

            StatusLine status = response.mResponse.getStatusLine();
            int response_code = status.getStatusCode();

            if(response_code != 200) {
                result.set(false, response_code, null);

                return result;
            }

            // The download uses the avatar id held by ProfileDataManager, not the avatar argument
            // sent in step one.
            String avatar_url = "https://" + Addresses.getFilesDevHost() +
                    "/avatars/" + ProfileDataManager.getAvatarId();

            if(LOG.isLogEnabled())
                LOG.DO(TAG, "uploadSocialData: step 2: " + avatar_url);

            // The first response is closed and nulled before the second request, so the finally
            // block closes only the one still open.
            response.close();
            response = null;

            response = NetTools.buildSecuredGETConnection(avatar_url, false);

            if(response == null) {
                result.set(false, -2, null);

                return result;
            }

            status = response.mResponse.getStatusLine();
            response_code = status.getStatusCode();

            if(response_code != 200) {
                // A bitwise OR tags the status as coming from step two. 404 gives 20404, but 500
                // gives 20468 because some of its bits overlap those of 20000.
                result.set(false, response_code | 20000, null);

                return result;
            }

            byte[] bin = NetTools.readContentCompletelyAsArray(response.mResponse.getEntity().getContent());

            Bitmap avatar_bitmap = BitmapFactory.decodeByteArray(bin, 0, bin.length);

            if(avatar_bitmap == null) {
                result.set(false, -3, null);

                return result;
            }

            result.set(true, 0, avatar_bitmap);
        }
        catch(Throwable t) {
            // Any exception, such as a stream or decode error, leaves the result at its defaults:
            // mSuccess false and mErrorCode 0.
            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Error while uploading social data");
        }
        finally {
            if(response != null)
                response.close();
        }

        return result;
    }

    /**
     * Joins first and last name with one space. getNameForPartner(id, false) never returns null,
     * so a partner without a stored name yields the formatted phone followed by a trailing space.
     */
    public static String requestNick(String id) {
        String[] name = getNameForPartner(id, false);
        return name == null ? null : name[0] + ' ' + name[1];
    }

    /**
     * Same as the two-argument form with null_if_not_present false, so it always returns a
     * two-element array.
     */
    public static String[] getNameForPartner(String partner_id)
    {
        String[] result = getNameForPartnerImpl(partner_id, false);

        return result;
    }

    public static String[] getNameForPartner(String partner_id, boolean null_if_not_present)
    {
        String[] result = getNameForPartnerImpl(partner_id, null_if_not_present);

        return result;
    }

    /**
     * Resolves a name in a fixed order. Conference ids get a fixed placeholder pair without
     * touching the database. Next comes the MetaInfo cache, used only when it holds a non-empty
     * first name, then the table row. A missing row or an empty first name gives null when
     * null_if_not_present is set, and otherwise the formatted phone part of the id with an empty
     * last name.
     */
    public static String[] getNameForPartnerImpl(String partner_id, boolean null_if_not_present)
    {
        if(JID.itIsConference(partner_id))
        {
            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Name request for MUC '" + partner_id + "'");

            return new String[]{"MUC can't have a name", ""};
        }

        synchronized(mLock)
        {
            String corrected_id = correct(partner_id);
            // What JID.getNameFromFullID returns for the corrected id serves as the fallback shown
            // when no name is stored.
            String phone = JID.getNameFromFullID(corrected_id);

            MetaInfo cached_info = mDatabaseCache.get(corrected_id);

            if(cached_info != null
                    && !StringUtils.isEmpty(cached_info.mFirstName))
            {
                // Cached names are returned as stored, while the table path below trims them.
                return new String [] { cached_info.mFirstName, cached_info.mLastName };
            }

            Cursor entry = getEntry(corrected_id);

            if(entry == null || entry.getCount() == 0)
            {
                // Each early return closes the cursor first, so none is left open while the lock
                // is released.
                if(entry != null)
                    entry.close();

                if(null_if_not_present)
                    return null;

                return new String [] {PhoneFormatter.formatPhone(phone), ""};
            }

            entry.moveToFirst();

            String first_name = entry.getString(2);
            String last_name = entry.getString(3);

            if(StringUtils.isEmpty(first_name))
            {
                if(entry != null)
                    entry.close();

                if(null_if_not_present)
                    return null;

                return new String [] {PhoneFormatter.formatPhone(phone), ""};
            }

            // Only rows with a first name reach the cache, so a nameless row is queried again on
            // every call.
            cached_info = new MetaInfo(corrected_id, first_name, last_name, entry.getString(4));
            mDatabaseCache.put(corrected_id, cached_info);

            if(entry != null)
                entry.close();

            if(StringUtils.isEmpty(first_name))
            {
                if(null_if_not_present)
                    return null;

                return new String[] {PhoneFormatter.formatPhone(phone), ""};
            }

            // Trimming here catches names that still have surrounding spaces. proceedEntry trims
            // server names, but FastFillContainer does not.
            return new String[] {first_name.trim(), last_name.trim()};
        }
    }

    /**
     * Queries by the exact string given and takes no lock itself. The caller owns the returned
     * cursor and must close it. A non-empty cursor is already on its first row, so getString can
     * be called directly.
     */
    private static Cursor getEntry(String corrected_id)
    {
        Cursor cursor;

        cursor = mDatabase.rawQuery("select * from " + TABLE_NAME + " where +" + COLUMN_PARTNER_ID + "=?", new String[] {String.valueOf(corrected_id)});

        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Inserts or updates one partner's names and avatar id, then raises SIGNAL_XMPP_VCARD_UPDATED
     * when something changed. The cache is written first and the row second, both under mLock, so
     * readers that hold the lock see them agree. partner_id is used exactly as given, without
     * correct().
     */
    public static void insertComplexEntry(String partner_id, String first_name, String last_name, String avatar_id)
    {
        synchronized(mLock)
        {
            ContentValues content = new ContentValues ();

            content.put(COLUMN_FIRST_NAME, first_name);
            content.put(COLUMN_LAST_NAME, last_name);

            // The cache always takes avatar_id as passed, even an empty one. The row update below
            // keeps the old avatar when avatar_id is empty.
            MetaInfo cached_info = mDatabaseCache.get(partner_id);

            if(cached_info != null)
            {
                cached_info.update(partner_id, first_name, last_name, avatar_id);
            }
            else
            {
                cached_info = new MetaInfo(partner_id, first_name, last_name, avatar_id);
                mDatabaseCache.put(partner_id, cached_info);
            }

            Cursor entry = getEntry(partner_id);

            if(entry.getCount() != 0)
            {
                String old_first_name = entry.getString(2);
                String old_last_name = entry.getString(3);
                String old_avatar = entry.getString(4);

                // Example: with a stored row ('Ann','Lee','a1'), input ('Ann','Lee','') leaves
                // changed false and the stored avatar a1. Input ('Ann','Lee','a2') sets changed
                // and stores a2.
                boolean changed = !StringUtils.isEqualsSafe(old_first_name, first_name) || !StringUtils.isEqualsSafe(old_last_name, last_name);

                entry.close();

                //Avatar changed

                if(!StringUtils.isEmpty(avatar_id))
                {
                    changed |= !StringUtils.isEqualsSafe(old_avatar, avatar_id);

                    content.put(COLUMN_AVATAR_ID, avatar_id);
                }

                // update returns the number of rows affected, so 0 means no row matched the
                // partner id.
                long row_id = mDatabase.update (TABLE_NAME, content, COLUMN_PARTNER_ID + "=?", new String[] {String.valueOf(partner_id)});

                if(row_id <= 0)
                {
                    if(LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Failed to update info for '" + partner_id + "'");
                    }
                }
                else
                {
                    // Unchanged data sends no signal, so repeated identical syncs do not wake the
                    // listeners.
                    if(changed)
                    {
                        if(LOG.isLogEnabled())
                        {
                            LOG.DO(TAG, "Updated info for '" + partner_id + "'   avatar: " + avatar_id);
                        }

                        Signals.sendSignal(Signals.SIGNAL_XMPP_VCARD_UPDATED, partner_id, false);
                    }
                }
            }
            else
            {
                entry.close();

                // A new row stores avatar_id even when it is empty, unlike the update path above.
                content.put(COLUMN_PARTNER_ID, partner_id);
                content.put(COLUMN_AVATAR_ID, avatar_id);

                long row_id = mDatabase.insert(TABLE_NAME, null, content);

                if(row_id < 0)
                {
                    if(LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Failed to insert info for '" + partner_id + "'");
                    }
                }
                else
                {
                    if(LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Inserted info for '" + partner_id + "' (" + first_name + "," + last_name + "," + avatar_id + ")");
                    }

                    // Every successful insert signals, because the partner had no row before.
                    Signals.sendSignal(Signals.SIGNAL_XMPP_VCARD_UPDATED, partner_id, false);
                }
            }
        }
    }

    /**
     * Records only the avatar id for a partner. An existing row keeps its names, while a missing
     * row is created without names. The cache changes only when it already holds an entry for this
     * id, and no signal is sent.
     */
    private static void insertAvatarMetaInfoEntry(String partner_id, String avatar_id)
    {
        synchronized(mLock)
        {
            ContentValues content = new ContentValues ();

            content.put(COLUMN_AVATAR_ID, avatar_id);

            MetaInfo cached_info = mDatabaseCache.get(partner_id);

            if(cached_info != null)
            {
                cached_info.update(partner_id, cached_info.mFirstName, cached_info.mLastName, avatar_id);
            }

            Cursor entry = getEntry(partner_id);

            if(entry.getCount() != 0)
            {
                entry.close();

                long row_id = mDatabase.update (TABLE_NAME, content, COLUMN_PARTNER_ID + "=?", new String[] {String.valueOf(partner_id)});

                if(row_id <= 0)
                {
                    if(LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Failed to update avatar meta info for '" + partner_id + "'");
                    }
                }
            }
            else
            {
                entry.close();

                content.put(COLUMN_PARTNER_ID, partner_id);

                long row_id = mDatabase.insert(TABLE_NAME, null, content);

                if(row_id < 0)
                {
                    if(LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Failed to insert avatar meta info for '" + partner_id + "'");
                    }
                }
            }
        }
    }

    /**
     * Selects just the _id column to test for a row, and closes the cursor before returning.
     */
    private static boolean hasEntry(String corrected_id)
    {
        Cursor cursor = mDatabase.rawQuery ("select " + COLUMN_ID + " from " + TABLE_NAME + " where " + COLUMN_PARTNER_ID + "=?", new String[] {String.valueOf(corrected_id)});

        boolean result = cursor != null && cursor.getCount() > 0;

        if(cursor != null)
        {
            cursor.close();
        }

        return result;
    }

    /**
     * Appends JID_DOMAIN unless the id already ends with it, so a bare id gains the suffix once
     * and a full JID passes unchanged. Calling it twice is therefore harmless. A null id throws
     * NullPointerException.
     */
    private static String correct(String id)
    {
        if(!id.endsWith(JID_DOMAIN))
        {
            id = id + JID_DOMAIN;
        }

        return id;
    }

    /**
     * Applies each container through the single-jid overload below.
     */
    public static void appendGrabbedData(Map<String, FastFillContainer> data)
    {
        for(Map.Entry<String, FastFillContainer> entry : data.entrySet())
        {
            String jid = entry.getKey();
            FastFillContainer container = entry.getValue();

            appendGrabbedData(jid, container);
        }
    }

    /**
     * Named containers write names and avatar through insertComplexEntry. Nameless containers with
     * an avatar write only the avatar id, so an existing name is kept. In both cases a non-empty
     * avatar id queues a download if no file exists yet. mEmpty is set true only by the
     * avatar-only constructor and modifyAvatar, so name-based containers always pass the first
     * check.
     */
    public static void appendGrabbedData(String jid, FastFillContainer data)
    {
        if(data.mEmpty)
        {
            return;
        }

        if(data.mEmptyName && LOG.isLogEnabled())
            LOG.DO(TAG, "Contact '" + jid + "' does not have name and family");

        if(!data.mEmptyName)
        {
            insertComplexEntry(jid, data.mFirstName, data.mLastName, data.mAvatar);

            if(!StringUtils.isEmpty(data.mAvatar))
            {
                checkForAvatarRequest(jid, data.mAvatar);
            }
        }
        else if(!StringUtils.isEmpty(data.mAvatar))
        {
            insertAvatarMetaInfoEntry(jid, data.mAvatar);
            checkForAvatarRequest(jid, data.mAvatar);
        }
    }

    /**
     * Bulk form that never deletes existing avatar files, so a partner that already has a file
     * keeps it.
     */
    public static void appendGrabbedAvatarOnlyData(Map<String, FastFillContainer> data)
    {
        for(Map.Entry<String, FastFillContainer> entry : data.entrySet())
        {
            String jid = entry.getKey();
            FastFillContainer container = entry.getValue();

            appendGrabbedAvatarOnlyData(jid, container, false);
        }
    }

    /**
     * Stores the new avatar id, optionally deletes the current files, then asks for a download.
     * checkForAvatarRequest skips partners that already have a file, so a changed avatar id is
     * fetched only when delete_existing is true. Otherwise the old image stays on disk.
     */
    public static void appendGrabbedAvatarOnlyData(String jid, FastFillContainer data, boolean delete_existing)
    {
        if(data.mEmpty)
        {
            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Contact '" + jid + "' does not have anything");

            return;
        }

        if(data.mEmptyName && LOG.isLogEnabled())
            LOG.DO(TAG, "Contact '" + jid + "' does not have name and surname");

        if(LOG.isLogEnabled())
            LOG.DO(TAG, "'" + jid + "' inserting new avatar info");

        insertAvatarMetaInfoEntry(jid, data.mAvatar);

        if(delete_existing)
        {
            // Deletion runs under the avatar processor's lock, the same lock that
            // checkForAvatarRequest holds around its file check.
            synchronized(AvatarsRequestProcessor.mLock)
            {
                Avatar.clear(jid);

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "'" + jid + "' old avatar removed");
            }
        }
        else if(LOG.isLogEnabled())
        {
            LOG.DO(TAG, "'" + jid + "' deleting is not requested");
        }

        checkForAvatarRequest(jid, data.mAvatar);
    }

    /**
     * Forces a fresh download. It reads the stored avatar id, deletes both files, and
     * checkForAvatarRequest then finds no file and queues a request. A row without an avatar id is
     * left alone. jid must match the stored partner_id exactly, since it is not passed through
     * correct(), and the query runs without mLock.
     */
    public static void updateAvatarForJid(String jid)
    {
        Cursor entry = getEntry(jid);

        if(entry.getCount() > 0)
        {
            String avatar_id = entry.getString(4);

            if(!StringUtils.isEmpty(avatar_id))
            {
                synchronized(AvatarsRequestProcessor.mLock)
                {
                    Avatar.clear(jid);
                }

                checkForAvatarRequest(jid, avatar_id);
            }
        }

        entry.close();
    }

    /**
     * Queues a download only when no normal-size file exists. Clearing the failed and pending
     * marks first lets the request through even after an earlier failure or a request still marked
     * pending.
     */
    private static void checkForAvatarRequest(String jid, String avatar_id)
    {
        synchronized(AvatarsRequestProcessor.mLock)
        {
            if(!Avatar.hasAvatar(jid))
            {
                AvatarsRequestProcessor.removeFromFailedOrPendingIfThere(jid);
                AvatarsRequestProcessor.performAvatarRequest(jid, avatar_id, false);
            }
            else if(LOG.isLogEnabled())
            {
                LOG.DO(TAG, "'" + jid + "' avatar already present. Request not needed");
            }
        }
    }

    /**
     * Returns the profile's own avatar for the signed-in user. For anyone else it returns the
     * cached or on-disk image, or null, and it never starts a download.
     */
    public static Bitmap requestAvatar(String partner_id)
    {
        String corrected_id = correct(partner_id);

        if(corrected_id.equals(ProfileDataManager.getJID()))
        {
            return ProfileDataManager.getAvatar();
        }

        return AvatarsRequestProcessor.requestAvatar(corrected_id, false);
    }

    /**
     * For the signed-in user the profile avatar also serves as the HD image. For others,
     * AvatarsRequestProcessor.requestHDAvatar may queue a download.
     */
    public static Bitmap requestHDAvatar(String partner_id)
    {
        String corrected_id = correct(partner_id);

        if(corrected_id.equals(ProfileDataManager.getJID()))
        {
            return ProfileDataManager.getAvatar();
        }

        return AvatarsRequestProcessor.requestHDAvatar(corrected_id);
    }

    /**
     * Returns the stored avatar id rather than a file path. The cache is looked up with partner_id
     * as given, but the table with the corrected id, and a cache hit returns its avatar id even
     * when that is empty or null. Only rows with a non-empty avatar id are added to the cache.
     */
    public static String requestAvatarPath(String partner_id)
    {
        synchronized(mLock)
        {
            MetaInfo cached_info = mDatabaseCache.get(partner_id);

            if(cached_info != null)
            {
                return cached_info.mAvatarId;
            }

            Cursor cursor = getEntry(correct(partner_id));

            if(cursor == null)
            {
                return null;
            }

            if(cursor.getCount() == 0)
            {
                cursor.close();

                return null;
            }

            String avatar_id = cursor.getString(4);

            if(StringUtils.isEmpty(avatar_id))
            {
                cursor.close();

                return null;
            }

            cached_info = new MetaInfo(partner_id, cursor.getString(2), cursor.getString(3), avatar_id);

            cursor.close();

            mDatabaseCache.put(partner_id, cached_info);

            return avatar_id;
        }
    }

    /**
     * Container for fast fill operation
     */
    public static class FastFillContainer
    {
        /**
         * Set by the avatar-only constructor. modifyAvatar recomputes mEmpty only for containers
         * with this flag.
         */
        public boolean mForAvatar = false;

        /**
         * mEmptyName means both names were empty at construction or after a fillUpMap merge.
         * mEmpty marks a container with nothing to store; only the avatar-only constructor and
         * modifyAvatar set it true.
         */
        public boolean mEmptyName;
        public boolean mEmpty;

        private String mAvatar;
        private String mFirstName;
        private String mLastName;

        /**
         * Normalizes the names. When both are empty they become empty strings and mEmptyName is
         * set; when only the first name is empty, the last name moves into it. Example: ('',
         * 'Lee', 'a1') becomes first 'Lee', last '', avatar 'a1'.
         */
        public FastFillContainer(String first_name, String last_name, String avatar)
        {
            mAvatar = avatar;
            mFirstName = first_name;
            mLastName = last_name;

            if(StringUtils.isEmpty(mFirstName) && StringUtils.isEmpty(mLastName))
            {
                mFirstName = "";
                mLastName = "";

                mEmptyName = true;

                if(!StringUtils.isEmpty(mAvatar))
                {
                    mEmpty = false;
                }
            }

            if(StringUtils.isEmpty(mFirstName) && !StringUtils.isEmpty(mLastName))
            {
                mFirstName = mLastName;
                mLastName = "";
            }
        }

        /**
         * Same normalization as the string constructor. The fields are read with optString, which
         * yields an empty string for a missing key, so absent keys count as empty instead of
         * throwing.
         */
        public FastFillContainer(JSONObject item) throws Throwable
        {
            mAvatar = item.optString("avatar");
            mFirstName = item.optString("firstName");
            mLastName = item.optString("lastName");

            if(StringUtils.isEmpty(mFirstName) && StringUtils.isEmpty(mLastName))
            {
                mFirstName = "";
                mLastName = "";

                mEmptyName = true;

                if(!StringUtils.isEmpty(mAvatar))
                {
                    mEmpty = false;
                }
            }

            if(StringUtils.isEmpty(mFirstName) && !StringUtils.isEmpty(mLastName))
            {
                mFirstName = mLastName;
                mLastName = "";
            }
        }

        /**
         * Avatar-only form: the names stay null and mEmptyName stays false. mEmpty is true when
         * the avatar is empty or its key is missing.
         */
        public FastFillContainer(JSONObject item, boolean avatar_only) throws Throwable
        {
            mForAvatar = true;

            mAvatar = item.optString("avatar");
            mEmpty = StringUtils.isEmpty(mAvatar);
        }

        /**
         * Fills in an avatar only if none is set yet, so the first non-empty value wins. A null
         * argument is stored as an empty string. Example: a container holding '' and given 'a2'
         * takes 'a2'; one already holding 'a1' keeps it.
         */
        public void modifyAvatar(String avatar)
        {
            if(avatar == null)
            {
                avatar = "";
            }

            if(StringUtils.isEmpty(mAvatar))
            {
                mAvatar = avatar;

                if(mForAvatar)
                {
                    mEmpty = StringUtils.isEmpty(mAvatar);
                }
            }
        }

        /**
         * Merges one observed vcard into the map, skipping the signed-in user. The first sighting
         * builds a normalized container. Later sightings fill in names only while the entry is
         * still nameless, and an avatar only while it has none. Merged names are copied as given,
         * without the constructor's last-to-first shift.
         */
        public static void fillUpMap(Map<String, FastFillContainer> catched_vcards, String partner_id,
                                     String firstname, String lastname, String avatar)
        {
            if(!ProfileDataManager.getJID().equals(partner_id)) {
                FastFillContainer c = catched_vcards.get(partner_id);

                if(c == null) {
                    c = new FastFillContainer(firstname, lastname, avatar);
                    catched_vcards.put(partner_id, c);
                }
                else {
                    if(c.mEmptyName) {
                        c.mFirstName = firstname;
                        c.mLastName = lastname;

                        c.mEmptyName = StringUtils.isEmpty(firstname) && StringUtils.isEmpty(lastname);
                    }

                    if(StringUtils.isEmpty(c.mAvatar)) {
                        c.mAvatar = avatar;
                    }
                }
            }
        }
    }

    /**
     * Container for cached meta info of a partner
     */
    private static class MetaInfo
    {
        private String mPartnerId;
        private String mFirstName;
        private String mLastName;
        private String mAvatarId;

        private MetaInfo(String partner_id, String first_name, String last_name, String avatar_id)
        {
            mPartnerId = partner_id;
            mFirstName = first_name;
            mLastName = last_name;
            mAvatarId = avatar_id;
        }

        /**
         * Overwrites all four fields at once. insertAvatarMetaInfoEntry passes the current names
         * back in when only the avatar changes.
         */
        private void update(String partner_id, String first_name, String last_name, String avatar_id)
        {
            mPartnerId = partner_id;
            mFirstName = first_name;
            mLastName = last_name;
            mAvatarId = avatar_id;
        }
    }

    /**
     * Downloads avatars and keeps them cached in memory and in the files directory.
     *
     * Exposes both sync and async interfaces.
     */
    private static class AvatarsRequestProcessor
    {
        /**
         * Weak references let the garbage collector drop bitmaps that nothing else holds; a
         * cleared reference counts as a miss, and the file is decoded again. The map has its own
         * monitor, taken inside mLock on some paths and on its own on others.
         */
        private final static Map<String, WeakReference<Bitmap>> mAvatarsCache = new HashMap<String, WeakReference<Bitmap>>();
        /**
         * Guards the request sets below and the check-then-queue steps on avatar files.
         */
        private final static Object mLock = new Object ();

        //task handles
        private final static Set<Object> mProcessingTasks = new HashSet<Object>();
        //pending requests for ids
        private final static Set<String> mPendingRequests = new HashSet<String>();
        //pending hd requests for ids
        private final static Set<String> mPendingHDRequests = new HashSet<String>();
        /**
         * Ids whose normal download failed. performAvatarRequest refuses them for both normal and
         * HD requests until removeFromFailedOrPendingIfThere or clearCachedAvatars removes the
         * mark.
         */
        private final static Set<String> mFailedRequests = new HashSet<String>();
        /**
         * Records HD failures. The queueing check in performAvatarRequest reads mFailedRequests
         * instead.
         */
        private final static Set<String> mFailedHDRequests = new HashSet<String>();

        private final static ThreadPoolExecutor mExecutor =
                new RubberedThreadPoolExecutor(3, 7, 24, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        /**
         * Empties the pending and in-progress marks but keeps failures. A running task whose
         * handle is removed before its body is read returns without saving the image or marking a
         * failure.
         */
        protected static void handleConnectionAborted()
        {
            synchronized(mLock)
            {
                mPendingRequests.clear();
                mPendingHDRequests.clear();
                mProcessingTasks.clear();

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Avatars lists cleared");
            }
        }

        protected static void handleConnectionRestored()
        {
        }

        /**
         * Clears the memory cache and every request set, each under its own lock in turn.
         * VCardsBaseA.clear calls it while holding the outer mLock.
         */
        private static void clearCachedAvatars()
        {
            synchronized(mAvatarsCache)
            {
                mAvatarsCache.clear();
            }

            synchronized(mLock)
            {
                mFailedRequests.clear();
                mFailedHDRequests.clear();
                mPendingRequests.clear();
                mPendingHDRequests.clear();
                mProcessingTasks.clear();

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Avatars lists and cache cleared");
            }
        }

        /**
         * Looks in the weak memory cache, then decodes the file on disk with Avatar.extract and
         * caches the result. forced_update skips both steps and returns null. No network request
         * starts here; the last branch only reads the failed and pending sets and the table row.
         */
        public static Bitmap requestAvatar(String corrected_id, boolean forced_update)
        {
            Bitmap avatar = null;

            synchronized(mAvatarsCache)
            {
                if(!forced_update)
                {

                    WeakReference<Bitmap> ref = mAvatarsCache.get(corrected_id);

                    avatar = ref == null ? null : ref.get();

                    if(avatar != null)
                    {
                        return avatar;
                    }
                }
            }

            synchronized(mLock)
            {
                if(Avatar.hasAvatar(corrected_id) && !forced_update)
                {
                    avatar = Avatar.extract(corrected_id);

                    synchronized(mAvatarsCache)
                    {
                        mAvatarsCache.put(corrected_id, new WeakReference<Bitmap>(avatar));
                    }
                }
                else
                {
                    avatar = null;

                    if(mFailedRequests.contains(corrected_id))
                    {
                        // previous request failed
                    }
                    else if(mPendingRequests.contains(corrected_id))
                    {
                        // request is still in progress
                    }
                    else
                    {
                        Cursor avatar_info = getEntry(corrected_id);

                        if(avatar_info == null || avatar_info.getCount() == 0)
                        {
                            if(avatar_info != null)
                                avatar_info.close();
                        }
                        else
                        {
                            avatar_info.close();
                        }
                    }
                }
            }

            return avatar;
        }

        /**
         * Returns the HD file when it exists. Otherwise it reads the avatar id from the table,
         * queues an HD download, and meanwhile returns the normal-size image, or null when there
         * is no row or no file. The HD result arrives later through SIGNAL_BIG_AVATAR_LOADED.
         */
        public static Bitmap requestHDAvatar(String corrected_id)
        {
            synchronized(mLock)
            {
                if(Avatar.hasHDAvatar(corrected_id))
                {
                    LOG.DO(TAG, "Returning avatar hd for " + corrected_id);

                    return Avatar.getHDAvatar(corrected_id);
                }

                Cursor avatar_info = getEntry(corrected_id);

                if(avatar_info == null || avatar_info.getCount() == 0)
                {
                    if(avatar_info != null)
                        avatar_info.close();

                    LOG.DO(TAG, "Avatar meta info not present for hd: " + corrected_id);

                    return null;
                }

                String avatar_id = avatar_info.getString(4);

                avatar_info.close();

                LOG.DO(TAG, "Avatar meta info is found for hd: " + corrected_id + "   avatar: " + avatar_id);

                // Called while holding mLock. performAvatarRequest enters the same monitor again,
                // which Java's reentrant monitors allow.
                performAvatarRequest(corrected_id, avatar_id, true);

                if(!Avatar.hasAvatar(corrected_id))
                {
                    LOG.DO(TAG, "Returning null hd for " + corrected_id);

                    return null;
                }

                LOG.DO(TAG, "Returning avatar low/hd for " + corrected_id);

                return Avatar.getAvatar(corrected_id);
            }
        }

        /**
         * Drops every failure and pending mark for one id, so the next performAvatarRequest is not
         * blocked.
         */
        private static void removeFromFailedOrPendingIfThere(String corrected_id)
        {
            synchronized(mLock)
            {
                mFailedRequests.remove(corrected_id);
                mFailedHDRequests.remove(corrected_id);
                mPendingRequests.remove(corrected_id);
                mPendingHDRequests.remove(corrected_id);
            }
        }

        /**
         * Queues one download on mExecutor unless the network is down, the id has a recorded
         * normal failure, or the same kind of request is already pending. With no network nothing
         * is marked, so a later call can try again. start_ms is taken here, so the total request
         * time measured later includes the wait in the executor queue.
         */
        private static void performAvatarRequest(final String corrected_id, final String avatar_id, final boolean hd)
        {
            synchronized(mLock)
            {
                if(!Network.isNetworkAvailable())
                {
                    return;
                }

                Set<String> pending_tasks;
                if(hd) {
                    pending_tasks = mPendingHDRequests;
                }
                else {
                    pending_tasks = mPendingRequests;
                }

                if(!mFailedRequests.contains(corrected_id) && !pending_tasks.contains(corrected_id))
                {
                    pending_tasks.add(corrected_id);

                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Performing avatar request for '" + corrected_id + "'");

                    final long start_ms = SystemClock.elapsedRealtime();

                    mExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run() {
                            performAvatarRequestImpl(corrected_id, avatar_id, hd, start_ms);
                        }
                    });

                }
            }
        }

        /**
         * Runs on an executor thread. A fresh handle object goes into mProcessingTasks, and later
         * steps check that it is still there, so handleConnectionAborted or clearCachedAvatars can
         * cancel the task's bookkeeping by clearing the set. A failure marks the id failed only
         * while the handle is still registered.
         */
        private static void performAvatarRequestImpl(String corrected_id, String avatar_id,
                                                     boolean hd, long start_ms)
        {
            Object task_handle = new Object();

            Set<String> pending_tasks;
            if(hd) {
                pending_tasks = mPendingHDRequests;
            }
            else {
                pending_tasks = mPendingRequests;
            }

            Set<String> failed_tasks;
            if(hd) {
                failed_tasks = mFailedHDRequests;
            }
            else {
                failed_tasks = mFailedRequests;
            }

            synchronized(mLock)
            {
                mProcessingTasks.add(task_handle);
            }

            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Performing avatar request impl for '" + corrected_id + "' with id '" + avatar_id + "'");

            // Normal requests add the avatar side size as an extra path segment, while HD requests
            // fetch the bare id. Example: if getAvatarSideSize returns 96, id 'a1' is fetched as
            // /avatars/a1/96 and its HD form as /avatars/a1.
            String size_to_download = "";
            if (!hd) {
                size_to_download = "/" + AvatarViewer.getAvatarSideSize();
            }

            HttpGet GET = NetTools.buildSecuredGETRequest("https://" + Addresses.getFilesDevHost() +
                    "/avatars/" + avatar_id + size_to_download, false);

            HttpResponse response = null;

            try
            {
                response = mRequestsProcessor.execute(GET);

                if(response == null)
                {
                    synchronized(mLock)
                    {
                        if(mProcessingTasks.remove(task_handle))
                        {
                            if(LOG.isLogEnabled())
                                LOG.DO(TAG, "Avatar added to failed for " + corrected_id);

                            failed_tasks.add(corrected_id);
                        }
                    }

                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Avatar request failed for '" + corrected_id + "' due to null response");

                    return;
                }

                StatusLine status = response.getStatusLine();
                int response_code = status.getStatusCode();

                if(response_code != 200)
                {
                    synchronized(mLock)
                    {
                        if(mProcessingTasks.remove(task_handle))
                        {
                            if(LOG.isLogEnabled())
                                LOG.DO(TAG, "Avatar added to failed for " + corrected_id);

                            failed_tasks.add(corrected_id);
                        }
                    }

                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Avatar request failed for '" + corrected_id + "' due to invalid response code: " + response_code);

                    return;
                }

                // Checked before the body is read, so a cancelled task does not download the
                // image.
                synchronized(mLock)
                {
                    if(!mProcessingTasks.contains(task_handle))
                    {
                        return;
                    }
                }

                byte[] bin = NetTools.readContentCompletelyAsArray(response.getEntity().getContent());

                Bitmap avatar = BitmapFactory.decodeByteArray(bin, 0, bin.length);

                if(avatar == null)
                    throw new RuntimeException("Unable to decode avatar image");

                long cache_start_ms = SystemClock.elapsedRealtime();

                // Only the width is tested, and wide images are scaled to a 512x512 square without
                // keeping the aspect ratio. 1024x768 becomes 512x512, while 400x800 is kept as it
                // is.
                if(avatar.getWidth() > 512) {
                    avatar = Bitmap.createScaledBitmap(avatar, 512, 512, true);
                }

                synchronized(mLock)
                {
                    // Success bookkeeping and the vcard-updated signal apply only to normal
                    // requests whose handle is still registered. Removing the memory-cache entry
                    // makes the next requestAvatar decode the new file instead of returning an old
                    // bitmap.
                    if(mProcessingTasks.remove(task_handle) && !hd)
                    {
                        failed_tasks.remove(corrected_id);
                        pending_tasks.remove(corrected_id);

                        synchronized(mAvatarsCache)
                        {
                            mAvatarsCache.remove(corrected_id);
                        }

                        if(LOG.isLogEnabled())
                            LOG.DO(TAG, "Avatar for '" + corrected_id + "' has been cached (" + avatar.getWidth() + "x" + avatar.getHeight() + ", caching time: " + (SystemClock.elapsedRealtime() - cache_start_ms) + " ms)");

                        Signals.sendSignal(Signals.SIGNAL_XMPP_VCARD_UPDATED, corrected_id, false);
                    }
                }

                // The file is written even if the handle was removed after the earlier check, and
                // it replaces any previous file.
                Avatar.plant(corrected_id, avatar, hd);

                if(hd) {
                    Signals.sendSignal(Signals.SIGNAL_BIG_AVATAR_LOADED, corrected_id);
                }
                else {
                    // Normal avatars go to the per-partner listeners, while HD ones only raise
                    // SIGNAL_BIG_AVATAR_LOADED.
                    notifyAvatarAvailableListener(corrected_id, avatar);
                }

                if(LOG.isLogEnabled())
                {
                    LOG.DO(TAG, "Avatar for '" + corrected_id + "' received. Total plant time: " + (SystemClock.elapsedRealtime() - cache_start_ms) + " ms.");
                    LOG.DO(TAG, "Avatar for '" + corrected_id + "' total request time: " + (SystemClock.elapsedRealtime() - start_ms) + " ms.");
                }
            }
            catch(Throwable t)
            {
                synchronized(mLock)
                {
                    if(mProcessingTasks.remove(task_handle))
                    {
                        if(LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Avatar added to failed for " + corrected_id);
                        }
                        failed_tasks.add(corrected_id);
                    }
                }

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Avatar request failed for '" + corrected_id + "' due to internal error", t);
            }
            finally
            {
                // The finally block releases the response on every path, including the early
                // returns above, so the shared client gets its connection back.
                NetTools.consumeAndClose(response);
            }
        }
    }

    /**
     * Stores and loads avatar files by partner id
     */
    private static class Avatar
    {
        /**
         * An avatar counts as present only when its file exists and is larger than 16 bytes. A
         * smaller file lets checkForAvatarRequest queue a new download.
         */
        private static boolean hasAvatar(String corrected_id)
        {
            // The file name is the MD5 of the id, so each partner maps to one file that persists
            // across runs. HD files add the suffix hd to the same name.
            String avatar_file = FastResources.VCARDS_DATA_PATH.concat(MD5.calculateMD5_string(corrected_id));

            File file = new File(avatar_file);

            boolean result = file.exists() && new File(avatar_file).length() > 16;

            return result;
        }

        private static boolean hasHDAvatar(String corrected_id)
        {
            String avatar_file = FastResources.VCARDS_DATA_PATH.concat(MD5.calculateMD5_string(corrected_id).concat("hd"));

            File file = new File(avatar_file);

            boolean result = file.exists() && new File(avatar_file).length() > 16;

            return result;
        }

        /**
         * Returns null when the file is missing or cannot be decoded; the exception is swallowed.
         */
        private static Bitmap getAvatar(String id)
        {
            String avatar_file = FastResources.VCARDS_DATA_PATH.concat(MD5.calculateMD5_string(id));

            if(!FileUtils.checkIsFileExists(avatar_file))
            {
                return null;
            }

            Bitmap avatar = null;

            try
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();

                // When FastResources.MAX_AVAILABLE_MEMORY is 64 or less, ARGB_4444 uses two bytes
                // per pixel instead of the four of ARGB_8888, halving each bitmap's memory.
                if(FastResources.MAX_AVAILABLE_MEMORY <= 64L)
                {
                    opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
                }
                else
                {
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }

                avatar = BitmapFactory.decodeFile(avatar_file, opts);
            }
            catch(Throwable t)
            {
            }

            return avatar;
        }

        private static Bitmap getHDAvatar(String id)
        {
            String hd_avatar_file = FastResources.VCARDS_DATA_PATH.concat(MD5.calculateMD5_string(id)).
                    concat("hd");

            if(!FileUtils.checkIsFileExists(hd_avatar_file))
            {
                return null;
            }

            Bitmap avatar = null;

            try
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();

                if(FastResources.MAX_AVAILABLE_MEMORY <= 64L)
                {
                    opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
                }
                else
                {
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }

                avatar = BitmapFactory.decodeFile(hd_avatar_file, opts);
            }
            catch(Throwable t)
            {
            }

            return avatar;
        }

        /**
         * Decodes like getAvatar but through a stream that is closed in finally. A missing file
         * raises FileNotFoundException, which is caught, and the method returns null.
         */
        private static Bitmap extract(String corrected_id)
        {
            Bitmap avatar = null;

            String avatar_file = FastResources.VCARDS_DATA_PATH.concat(MD5.calculateMD5_string(corrected_id));

            InputStream is = null;

            try
            {
                is = new FileInputStream(avatar_file);

                BitmapFactory.Options opts = new BitmapFactory.Options();

                if(FastResources.MAX_AVAILABLE_MEMORY <= 64L)
                {
                    opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
                }
                else
                {
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }

                avatar = BitmapFactory.decodeStream(is, null, opts);
            }
            catch(Throwable t)
            {
            }
            finally
            {
                if(is != null)
                {
                    try{is.close();}catch(Throwable t1){}
                }
            }

            return avatar;
        }

        /**
         * Deletes both the normal and the HD file for the id.
         */
        private static void clear(String corrected_id)
        {
            String uid = MD5.calculateMD5_string(corrected_id);
            String avatar_file = FastResources.VCARDS_DATA_PATH.concat(uid);
            String hd_avatar_file = avatar_file.concat("hd");

            FileUtils.delete(avatar_file);
            FileUtils.delete(hd_avatar_file);
        }

        /**
         * Writes the bitmap as PNG to the normal or HD file, replacing whatever was there. Errors
         * are caught, and the stream is closed afterwards in either case.
         */
        private static void plant(String corrected_id, Bitmap avatar, boolean hd)
        {
            String uid = MD5.calculateMD5_string(corrected_id);
            String avatar_file = FastResources.VCARDS_DATA_PATH.concat(uid);
            String hd_avatar_file = avatar_file.concat("hd");

            OutputStream os = null;

            try
            {
                if(hd) {
                    os = new FileOutputStream(hd_avatar_file);
                    avatar.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                else {
                    File file = new File(avatar_file);

                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, corrected_id + " Saving avatar to file " + avatar_file + " exists=" + file.exists());
                    }

                    os = new FileOutputStream(avatar_file);
                    avatar.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
            }
            catch(Throwable t)
            {
                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Avatar plant error", t);
            }

            if(os != null)
                try {os.close();} catch(Throwable t1) {}
        }
    }

    /**
     * Requests vcard meta info from the server and stores it in the database
     */
    private static class RequestsProcessor
    {
        /**
         * Guards the three sets below, separately from the outer mLock.
         */
        private final static Object mLock = new Object();

        private final static Set<Object> mProcessingTasks = new HashSet<Object>();
        //pending requests for jid's
        private final static Set<String> mPendingRequests = new HashSet<String>();
        /**
         * Ids whose last request failed. performRequest skips them unless forced, and clear or
         * handleConnectionRestored empties the set.
         */
        private final static Set<String> mFailedRequests = new HashSet<String>();

        protected static void clear()
        {
            synchronized(mLock)
            {
                mPendingRequests.clear();
                mProcessingTasks.clear();
                mFailedRequests.clear();
            }
        }

        /**
         * Keeps failures, unlike clear, so ids that failed stay blocked until
         * handleConnectionRestored runs.
         */
        protected static void handleConnectionAborted()
        {
            synchronized(mLock)
            {
                mPendingRequests.clear();
                mProcessingTasks.clear();
            }
        }

        protected static void handleConnectionRestored()
        {
            synchronized(mLock)
            {
                mFailedRequests.clear();
            }
        }

        /**
         * Queues one vcard lookup unless the network is down, the id is already pending, or it
         * failed before and the call is not forced. The work is handed to MT.post under the line
         * name vcards_workline.
         */
        private static void performRequest(final String corrected_id, boolean forced_request)
        {
            synchronized(mLock)
            {
                if(!Network.isNetworkAvailable())
                {
                    return;
                }

                if(forced_request) {
                    mFailedRequests.remove(corrected_id);
                }

                if(!mFailedRequests.contains(corrected_id) && !mPendingRequests.contains(corrected_id))
                {
                    mPendingRequests.add(corrected_id);

                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Performing meta info request for '" + corrected_id + "'");

                    MT.post("vcards_workline", new MTTask() {
                        @Override
                        public void execute() {
                            performRequestImpl(corrected_id);
                        }
                    });
                }
            }
        }

        /**
         * Registers a handle, asks the server about this one jid with a blocking call, and stores
         * the reply through notifyUsingResponseInList. If the handle was removed in the meantime
         * by an abort or clear, failure marks are skipped and a good reply is ignored.
         */
        private static void performRequestImpl(String corrected_id) {
            Object task_handle = new Object();

            synchronized(mLock)
            {
                mProcessingTasks.add(task_handle);
            }

            // Without profile data the request is abandoned and every mark for the id is dropped,
            // so a later call can queue it again.
            if(!ProfileDataManager.isProfileDataPresent())
            {
                synchronized(mLock)
                {
                    mPendingRequests.remove(corrected_id);
                    mProcessingTasks.remove(task_handle);
                    mFailedRequests.remove(corrected_id);
                }

                return;
            }

            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Performing meta info request impl for '" + corrected_id + "'");

            Method method = new Method(Addresses.getMethodGetVCards());

            JSONArray jids = new JSONArray();

            jids.put(corrected_id);

            method.putArgument("userJids", jids);

            TalkPacket packet = method.executeSync(true);

            if(!packet.itIsOk())
            {
                synchronized(mLock)
                {
                    if(mProcessingTasks.remove(task_handle))
                    {
                        mPendingRequests.remove(corrected_id);
                        mFailedRequests.add(corrected_id);
                    }
                }

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "VCard request failed for '" + corrected_id + "' due to invalid status code: " + packet.getStatusCode());

                return;
            }

            try
            {
                synchronized(mLock)
                {
                    if(!mProcessingTasks.contains(task_handle))
                    {
                        return;
                    }
                }

                JSONArray list = packet.getDataAsArray();

                // An empty list leaves the id pending and its handle registered, so performRequest
                // will not queue it again until a connection abort or clear empties those sets.
                if(list.length() == 0)
                {
                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "There is no meta info for '" + corrected_id + "'");
                }
                else
                {
                    notifyUsingResponseInList(list, null);

                    synchronized(mLock)
                    {
                        mProcessingTasks.remove(task_handle);
                    }
                }
            }
            catch(Throwable t)
            {
                synchronized(mLock)
                {
                    if(mProcessingTasks.remove(task_handle))
                    {
                        mPendingRequests.remove(corrected_id);
                        mFailedRequests.add(corrected_id);
                    }
                }

                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "VCard request failed for '" + corrected_id + "' due to invalid json:\n" + packet.getDataAsArray(), t);
            }
        }

        /**
         * Each entry is handled separately, so one bad entry marks only its own jid failed and the
         * rest are still stored. When requested_ids is given, each matched id is set to null in
         * that array, leaving the ids that got no answer.
         */
        private static void notifyUsingResponseInList(JSONArray list, String[] requested_ids)
                throws Throwable
        {
            for(int i = 0, length = list.length(); i < length; ++i)
            {
                JSONObject entry = list.getJSONObject(i);

                try
                {
                    String processed_id = proceedEntry(entry);

                    if(requested_ids != null)
                    {
                        for(int j = 0; j < requested_ids.length; ++j)
                        {
                            String requested_id = requested_ids[j];

                            if(requested_id != null && requested_id.equals(processed_id))
                            {
                                requested_ids[j] = null;

                                break;
                            }
                        }
                    }
                }
                catch(Throwable t)
                {
                    synchronized(mLock)
                    {
                        mPendingRequests.remove(entry.getString("jid"));
                        mFailedRequests.add(entry.getString("jid"));
                    }

                    if(LOG.isLogEnabled())
                        LOG.DO(TAG, "Unable to parse response entry '" + entry.toString() + "'", t);
                }
            }
        }

        /**
         * Requires the jid, firstName, lastName and avatar keys, because getString throws when one
         * is missing. Names are trimmed; if both end up empty the entry throws, and a lone last
         * name moves into the first name. Example: firstName ' ' and lastName 'Lee ' are stored as
         * ('Lee', '').
         */
        private static String proceedEntry(JSONObject entry)
                throws Throwable {
            if(LOG.isLogEnabled())
                LOG.DO(TAG, "Parsing response entry '" + entry.toString() + "'");

            String partner_id = entry.getString("jid");

            String first_name = entry.getString("firstName").trim();
            String last_name = entry.getString("lastName").trim();
            String avatar_id = entry.getString("avatar");

            if(StringUtils.isEmpty(first_name) && StringUtils.isEmpty(last_name)) {
                throw new RuntimeException("Entry has empty name");
            }

            if(StringUtils.isEmpty(first_name) && !StringUtils.isEmpty(last_name)) {
                first_name = last_name;
                last_name = "";
            }

            insertComplexEntry(partner_id, first_name, last_name, avatar_id);

            synchronized(mLock)
            {
                mFailedRequests.remove(partner_id);
                mPendingRequests.remove(partner_id);
            }

            return partner_id;
        }
    }

    /**
     * Listeners per partner id, kept in a plain HashMap of HashSets with no lock. A set stays in
     * the map after its last listener is removed.
     */
    private static Map<String, Set<OnAvatarAvailableListener>> mAvatarListeners = new HashMap<String, Set<OnAvatarAvailableListener>>();

    public static interface OnAvatarAvailableListener
    {
        public void onAvatarAvailableListener(Bitmap avatar);
    }

    /**
     * Adds a listener for one partner id; the set ignores a second registration of the same
     * object. The id is used as given, and downloads report the corrected id, so only a key in
     * that form receives events.
     */
    public static void registerAvatarAvailableListener(String partner_id, OnAvatarAvailableListener listener)
    {
        Set<OnAvatarAvailableListener> list = mAvatarListeners.get(partner_id);

        if(list == null)
        {
            list = new HashSet<OnAvatarAvailableListener>();

            mAvatarListeners.put(partner_id, list);
        }

        list.add(listener);
    }

    public static void unregisterAvatarAvailableListener(String partner_id, OnAvatarAvailableListener listener)
    {
        Set<OnAvatarAvailableListener> list = mAvatarListeners.get(partner_id);

        if(list != null)
        {
            if(list.size() != 0)
            {
                list.remove(listener);
            }
        }
    }

    /**
     * Called from executor threads after a download. When ThreadUtils.itIsUI is false, delivery is
     * handed to MT.post; otherwise the listeners run at once.
     */
    private static void notifyAvatarAvailableListener(final String partner_id, final Bitmap avatar)
    {
        if(!ThreadUtils.itIsUI())
        {
            MT.post(new MTTask() {
                @Override
                public void execute() {
                    notifyAvatarAvailableListenerImpl(partner_id, avatar);
                }
            });
        }
        else
        {
            notifyAvatarAvailableListenerImpl(partner_id, avatar);
        }
    }

    private static void notifyAvatarAvailableListenerImpl(String partner_id, Bitmap avatar)
    {
        Set<OnAvatarAvailableListener> list = mAvatarListeners.get(partner_id);

        if(list == null)
        {
            return;
        }

        if(list.size() == 0)
        {
            return;
        }

        // Each listener runs in its own try, so one that throws does not stop delivery to the
        // rest.
        for(OnAvatarAvailableListener listener : list)
        {
            try {
                listener.onAvatarAvailableListener(avatar);
            }
            catch(Throwable t) {
                if(LOG.isLogEnabled())
                    LOG.DO(TAG, "Cannot deliver AvatarAvailable event", t);
            }
        }
    }
}

/*
 * StatusManager keeps the user's own presence, a status code and a saved-text id, in a
 * UserProfileStatus loaded from a binary file when the class loads, plus a per-resource status
 * map. The setters persist to the file, push the new presence through TalkProto.sendStatus and
 * broadcast a signal, in that order. The file holds two ints: status, then text id. The class lock
 * guards the user status, and the map is guarded by its own monitor.
 */
package com.brarefen.im.data.presence;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StatusManager {

    private static final String DATA_FILE = FastResources.PROFILE_DATA_PATH + "user_status.bin";

    /**
     * This is set by readStatus in the static initializer, so it is non-null before any method
     * runs.
     */
    private static UserProfileStatus mUserStatus;

    /**
     * Guarded by its own monitor rather than the class lock, so resource lookups do not wait on
     * file I/O.
     */
    private static Map<String, Integer> mResourcesMap = new HashMap<>();


    static {
        // A missing or short file falls back to visible status with text id 0.
        readStatus();
    }

    public static synchronized void reset() {
        // Deleting the file means the next class load also starts from the visible default.
        FileUtils.delete(DATA_FILE);
        clearResourcesMap();
        mUserStatus = new UserProfileStatus(TalkStatus.SRV_STATUS_VISIBLE, 0);
    }

    public static void setResourceStatus(String resource, int status) {
        synchronized (mResourcesMap) {
            mResourcesMap.put(resource, status);
        }
    }

    public static int getResourceStatus(String resource) {
        synchronized (mResourcesMap) {
            Integer status = mResourcesMap.get(resource);
            // A resource never reported returns 1.
            int resource_status = null == status ? 1 : status.intValue();

            return resource_status;
        }
    }

    public static void clearResourcesMap() {
        synchronized (mResourcesMap) {
            mResourcesMap.clear();
        }
    }

    public static synchronized void setUserStatus(int status) {
        // Setting the current status again is a no-op: nothing is saved, sent or signalled.
        if (mUserStatus.getStatus() != status) {
            mUserStatus.setStatus(status);

            saveStatus();
            if (LOG.isLogEnabled()) {
                LOG.DO("StatusManager", "setUserStatus [" + mUserStatus.getStatus() +
                        "]   text saved as: '" + mUserStatus.getOnlyStatusText() + "'");
            }
            TalkProto.sendStatus();
            Signals.sendSignal(Signals.SIGNAL_USER_STATUS_CHANGED, status);
        }
    }

    public static synchronized void setUserStatusText(int status_text_id) {
        // Unlike setUserStatus, this saves, sends and signals even when the id is unchanged.
        mUserStatus.setStatusText(status_text_id);

        saveStatus();
        String saved_text = mUserStatus.getOnlyStatusText();
        if (LOG.isLogEnabled()) {
            LOG.DO("StatusManager", "setUserStatusText [" + mUserStatus.getStatus() +
                    "]   text saved as: '" + saved_text + "'");
        }

        TalkProto.sendStatus();
        Signals.sendSignal(Signals.SIGNAL_USER_STATUS_TEXT_CHANGED, saved_text, status_text_id);
    }

    public static synchronized boolean isUserHasStatusText() {
        return mUserStatus.hasStatusText();
    }

    public static synchronized int getUserStatus() {
        return mUserStatus.getStatus();
    }

    public static synchronized String getUserStatusText(boolean include_proto_state) {
        // With include_proto_state set and no live connection, the "connecting" label replaces the
        // user's text.
        return include_proto_state && LongPollConnection.isConnected() == false ? FastResources.getText(R.string.ft_status_connecting).toString() : mUserStatus.getStatusText();
    }

    public static synchronized int getUserStatusTextId() {
        return mUserStatus.getStatusTextId();
    }

    public static synchronized void setLastSaved() {
        // Re-announces the stored status: a fully disconnected link is reconnected, otherwise the
        // status is simply resent.
        if (LongPollConnection.isTotalyDisconnected()) {
            LongPollConnection.reconnect(true, false);
        } else {
            TalkProto.sendStatus();
        }
    }

    //input output

    private static final synchronized void readStatus() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(DATA_FILE));

            // Read order must match saveStatus: status first, then text id.
            mUserStatus = new UserProfileStatus(dis.readInt(), dis.readInt());

        } catch (Throwable t) {
            mUserStatus = new UserProfileStatus(TalkStatus.SRV_STATUS_VISIBLE, 0);
        }

        if (dis != null) {
            try {
                dis.close();
            } catch (Throwable t) {
            }
        }
    }

    private static final synchronized void saveStatus() {

        // Offline is never written, so the file keeps the last non-offline status and a restart
        // resumes it.
        if (mUserStatus.getStatus() == TalkStatus.SRV_STATUS_OFFLINE) {
            return;
        }

        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(DATA_FILE));

            dos.writeInt(mUserStatus.getStatus());
            dos.writeInt(mUserStatus.getStatusTextId());

        } catch (Throwable t) {
            // A failed write is only printed; the file may be left partly written.
            t.printStackTrace();
        }

        if (dos != null) {
            try {
                dos.close();
            } catch (Throwable t) {
            }
        }
    }

}

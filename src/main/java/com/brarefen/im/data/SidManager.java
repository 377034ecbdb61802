/*
 * Stores and reads per-key long markers through HistoryManager. Keys are a fixed prefix such as
 * "readsid", "deliveredsid" or "remotereadtime" followed by the partner id, and the roster uses
 * one global key. A stored value of 0 is treated as absent throughout. Remote read times share the
 * same key-value store as the sids.
 */
package com.brarefen.im.data;

import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.utils.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SidManager {
    
    /**
     * An immutable record that pairs a partner with a sid and a UTC time. Lists of these are
     * written by saveRemoteReadInfos and returned by getUnsentReadSid.
     */
    public static class SidTimeInfo {
        
        public final String mPartnerId;
        public final long mSid;
        public final long mTimeUTC;
        
        public SidTimeInfo(String partner_id, long sid, long time_utc) {
            mPartnerId = partner_id;
            mSid = sid;
            mTimeUTC = time_utc;
        }
        
    }
    
    
    private static final String ROSTER_ENTRIES_SID = "ROSTER_ENTRIES_GLOBAL_SID";

    public static void saveRosterSid(long sid) {
        saveSid(ROSTER_ENTRIES_SID, sid, false);
    }
    
    public static void saveReadSid(String partner_id, long sid) {
        saveSid("readsid" + partner_id, sid, false);
    }
    
    public static void saveRemoteReadSid(String partner_id, long sid) {
        saveSid("remotereadsid" + partner_id, sid, false);
    }
    
    /**
     * This is the only per-partner saver that passes true for only_positive.
     */
    public static void saveUnsentReadSid(String partner_id, long sid) {
        saveSid("unsentreadsid" + partner_id, sid, true);
    }
    
    public static void saveRemoteReadTimeUTC(String partner_id, long time_utc) {
        HistoryManager.putSid("remotereadtime" + partner_id, time_utc, false);
    }
    
    /**
     * Writes each entry's sid under the "remotereadsid" prefix and its time under the
     * "remotereadtime" prefix, in two separate calls.
     */
    public static void saveRemoteReadInfos(ArrayList<SidTimeInfo> sids_infos) {
        HistoryManager.putSids("remotereadsid", sids_infos);
        HistoryManager.putTimes("remotereadtime", sids_infos);
    }
    
    public static void saveDeliveredSid(String partner_id, long sid) {
        saveSid("deliveredsid" + partner_id, sid, false);
    }
    
    public static void saveDeliveredSids(Map<String, Long> sids) {
        HistoryManager.putSids("deliveredsid", sids);
    }
    
    public static void saveSid(String marker_key, long sid, boolean only_positive) {
        HistoryManager.putSid(marker_key, sid, only_positive);
    }
    
    /**
     * Always removes the bare partner-id key that sidPresent checks. For non-conference partners
     * it also removes the delivered sid and the remote-read sid and time. The "readsid" and
     * "unsentreadsid" keys are not removed here.
     */
    public static void eraseSids(String partner_id) {
        HistoryManager.removeSid(partner_id);
        if (!JID.itIsConference(partner_id)) {
            HistoryManager.removeSid("deliveredsid" + partner_id);
            
            HistoryManager.removeSid("remotereadsid" + partner_id);
            HistoryManager.removeSid("remotereadtime" + partner_id);
        }
    }

    
    public static boolean rosterSidPresent() {
        return (getSid(ROSTER_ENTRIES_SID) != 0);
    }
    
    public static boolean sidPresent(String partner_id) {
        return (getSid(partner_id) != 0);
    }
    
    public static long getRosterSid() {
        return getSid(ROSTER_ENTRIES_SID);
    }
    
    public static long getReadSid(String partner_id) {
        return getSid("readsid" + partner_id);
    }
    
    public static long getRemoteReadSid(String partner_id) {
        return getSid("remotereadsid" + partner_id);
    }
    
    public static List<SidTimeInfo> getUnsentReadSid() {
        return HistoryManager.getSids("unsentreadsid");
    }
    
    public static long getRemoteReadTime(String partner_id) {
        return getSid("remotereadtime" + partner_id);
    }
    
    public static long getDeliveredSid(String partner_id) {
        return getSid("deliveredsid" + partner_id);
    }
    
    /**
     * A message counts as delivered when either the delivered sid or the remote-read sid is
     * non-zero and at least message_sid. For message_sid 50, delivered 40 and remote read 55, the
     * result is true. With remote read 0 instead, it is false. A message_sid of 0 is never
     * delivered.
     */
    public static boolean messageHasDelivered(String partner_id, long message_sid) {
        if (message_sid == 0)
            return false;
        
        long delivered_sid = getDeliveredSid(partner_id);
        LOG.DO("SidManager", "Checking delivered for " + message_sid + ". Saved sid is " + delivered_sid);
        if (delivered_sid == 0 || delivered_sid < message_sid) {
            delivered_sid = getRemoteReadSid(partner_id);
            if (delivered_sid == 0 || delivered_sid < message_sid)
                return false;
        }
        
        return true;
    }
    
    public static long getSid(String marker_key) {
        return HistoryManager.getSid(marker_key);
    }
    
}

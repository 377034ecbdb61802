/*
 * Routes integer-coded signals to registered catchers. addCatcher puts a catcher into the list for
 * each code in mCatchers_ and records in mCatchersBacklinks every list it joined, so removeCatcher
 * can take it out of exactly those lists without scanning all codes. sendSignal and
 * sendSignalTimed look up the list for a code and post one MT task per catcher, and that task
 * calls onSignal with the code and arguments. All three operations lock on mCatchers_, so
 * registration changes never interleave with a send walking a list.
 */
package com.brarefen.im.data;

import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.HashMap;

public class Signals {

    /**
     * Lies below every code declared here, which range from 0 to 87, so it can never name a real
     * signal.
     */
    public static final int INVALID_CODE = -1;

    /**
     * Each code is an offset from an earlier constant, and several steps skip values that later
     * declarations fill, so the numbers do not follow source order. A new code must be checked
     * against the computed values, because two equal codes would share one catcher list in
     * mCatchers_.
     */
    public static final int SIGNAL_PROFILE_STATUS_CHANGED = 0;
    public static final int SIGNAL_USER_STATUS_CHANGED = SIGNAL_PROFILE_STATUS_CHANGED + 1;
    public static final int SIGNAL_USER_STATUS_TEXT_CHANGED = SIGNAL_USER_STATUS_CHANGED + 1;

    /**
     * 2 + 2 = 4; the skipped 3 goes to CHAT_OPENED, declared below.
     */
    public static final int SIGNAL_CHATS_STACK_CHANGED = SIGNAL_USER_STATUS_TEXT_CHANGED + 2;
    // 30 is free: SIGNAL_DEVICES_LIST_UPDATED skips it
    public static final int SIGNAL_HIGHLIGHT_FROM_AVATAR = 30;

    public static final int SIGNAL_CHAT_OPENED = SIGNAL_USER_STATUS_TEXT_CHANGED + 1;
    public static final int SIGNAL_CHAT_STACK_CHANGED = SIGNAL_CHATS_STACK_CHANGED + 1;
    public static final int SIGNAL_CHAT_UNREAD_COUNT_CHANGED = SIGNAL_CHAT_STACK_CHANGED + 1;
    /**
     * 6 + 2 = 8, and INCOMING_MESSAGE adds 2 again to reach 10, so no code here takes 7 or 9.
     */
    public static final int SIGNAL_CHAT_CLOSED = SIGNAL_CHAT_UNREAD_COUNT_CHANGED + 2;
    public static final int SIGNAL_INCOMING_MESSAGE = SIGNAL_CHAT_CLOSED + 2;
    public static final int SIGNAL_OUTGOING_MESSAGE = SIGNAL_INCOMING_MESSAGE + 1;
    public static final int SIGNAL_UNDEFINED_MESSAGE = SIGNAL_OUTGOING_MESSAGE + 1;
    public static final int SIGNAL_MESSAGE_DELIVERED = SIGNAL_UNDEFINED_MESSAGE + 1;
    public static final int SIGNAL_CONTACT_AVATAR_RECEIVED = SIGNAL_MESSAGE_DELIVERED + 1;
    public static final int SIGNAL_CONTACT_HISTORY_SYNCHRONIZED = SIGNAL_CONTACT_AVATAR_RECEIVED + 1;
    public static final int SIGNAL_PHONEBOOK_SYNC_RESULT = SIGNAL_CONTACT_HISTORY_SYNCHRONIZED + 1;
    public static final int SIGNAL_XMPP_ROSTER_UPDATED = SIGNAL_PHONEBOOK_SYNC_RESULT + 1;
    public static final int SIGNAL_XMPP_CONTACT_UPDATED = SIGNAL_XMPP_ROSTER_UPDATED + 1;

    public static final int SIGNAL_APP_STATE_CHANGED = SIGNAL_XMPP_CONTACT_UPDATED + 1;
    public static final int SIGNAL_XMPP_MUCLIST_UPDATED = SIGNAL_APP_STATE_CHANGED + 1;
    public static final int SIGNAL_XMPP_MUCUSERLIST_UPDATED = SIGNAL_XMPP_MUCLIST_UPDATED + 1;
    public static final int SIGNAL_XMPP_VCARD_UPDATED = SIGNAL_XMPP_MUCUSERLIST_UPDATED + 1;
    public static final int SIGNAL_TRANSFER_STATE_UPLOADING_DONE =   SIGNAL_XMPP_VCARD_UPDATED + 1; // 23

    public static final int SIGNAL_GOOGLE_MAP_LOADED = SIGNAL_TRANSFER_STATE_UPLOADING_DONE + 1;
    public static final int SIGNAL_THUMBNAIL_LOADED = SIGNAL_GOOGLE_MAP_LOADED + 1;
    public static final int SIGNAL_MULTIFILE_DOWNLOADER_STATE_CHANGED = SIGNAL_THUMBNAIL_LOADED + 1;
    public static final int SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK = SIGNAL_MULTIFILE_DOWNLOADER_STATE_CHANGED + 1;
    public static final int SIGNAL_PUSH_RECEIVED = SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK + 1;
    public static final int SIGNAL_SMS_CODE_RECEIVED = SIGNAL_PUSH_RECEIVED + 1;
    /**
     * 29 + 2 = 31, stepping over the literal 30 above; changing any offset earlier in this chain
     * would move codes onto or past that literal.
     */
    public static final int SIGNAL_DEVICES_LIST_UPDATED = SIGNAL_SMS_CODE_RECEIVED + 2;
    public static final int SIGNAL_STARTUP_LOGIN_FAILED = SIGNAL_DEVICES_LIST_UPDATED + 1;
    public static final int SIGNAL_MUC_REMOVED_BY_ANOTHER_RESOURCE = SIGNAL_STARTUP_LOGIN_FAILED + 1;
    public static final int SIGNAL_INVITED_TO_ROOM = SIGNAL_MUC_REMOVED_BY_ANOTHER_RESOURCE + 1;
    /**
     * 34 + 2 = 36; CLEAR_MUC_INVITE_NOTIFY below fills 35.
     */
    public static final int SIGNAL_CONTACTS_DISPLAY_MODE_CHANGED = SIGNAL_INVITED_TO_ROOM + 2;
    public static final int SIGNAL_PROCEED_FRIEND_REQ_WITH_NAME = SIGNAL_CONTACTS_DISPLAY_MODE_CHANGED + 1;
/**
 * Evaluates to 35, so TIME_RECONFIGURED lands at 35 + 4 = 39, one past CLEAR_FRIEND_REQ_NOTIFY at
 * 37 + 1 = 38, and COMPOSING_START steps over it from 38 to 40.
 */
public static final int SIGNAL_CLEAR_MUC_INVITE_NOTIFY = SIGNAL_INVITED_TO_ROOM + 1;

    public static final int SIGNAL_TIME_RECONFIGURED = SIGNAL_CLEAR_MUC_INVITE_NOTIFY + 4;
    public static final int SIGNAL_CLEAR_FRIEND_REQ_NOTIFY = SIGNAL_PROCEED_FRIEND_REQ_WITH_NAME + 1;

    public static final int SIGNAL_COMPOSING_START = SIGNAL_CLEAR_FRIEND_REQ_NOTIFY + 2;
    public static final int SIGNAL_COMPOSING_STOP = SIGNAL_COMPOSING_START + 1;
    public static final int SIGNAL_DELIVERED_SID_UPDATED = SIGNAL_COMPOSING_STOP + 1;
    public static final int SIGNAL_REMOTE_READ_SID_UPDATED = SIGNAL_DELIVERED_SID_UPDATED + 1;
    public static final int SIGNAL_NETWORK_STATE_CHANGED = SIGNAL_REMOTE_READ_SID_UPDATED + 1;
    public static final int SIGNAL_DEVICE_ACTIVATED = SIGNAL_NETWORK_STATE_CHANGED + 1;
    public static final int SIGNAL_DEVICE_DEACTIVATED = SIGNAL_DEVICE_ACTIVATED + 1;
    public static final int SIGNAL_REMOVE_DEVICES_NOTIFY = SIGNAL_DEVICE_DEACTIVATED + 1;
    public static final int SIGNAL_FRIEND_JOINED = SIGNAL_REMOVE_DEVICES_NOTIFY + 1;
    public static final int SIGNAL_CLEAR_FRIEND_JOINED_NOTIFY = SIGNAL_FRIEND_JOINED + 1;
    public static final int SIGNAL_UPDATE_UNREADED_NOTIFY = SIGNAL_CLEAR_FRIEND_JOINED_NOTIFY + 1;
    public static final int SIGNAL_REMOVE_UNREADED_NOTIFY = SIGNAL_UPDATE_UNREADED_NOTIFY + 1;
    /**
     * 51 + 3 = 54; UPDATE_MESSAGES and PROFILE_CONNECTED below take 52 and 53, and
     * UPDATE_SPLASH_STATE then jumps from 53 past this pair to 56.
     */
    public static final int SIGNAL_PROCEED_COMPLEX_FRIEND_REQUEST = SIGNAL_REMOVE_UNREADED_NOTIFY + 3;
    public static final int SIGNAL_CLEAR_COMPLEX_FRIEND_REQUEST = SIGNAL_PROCEED_COMPLEX_FRIEND_REQUEST + 1;
    public static final int SIGNAL_UPDATE_MESSAGES = SIGNAL_REMOVE_UNREADED_NOTIFY + 1;
    public static final int SIGNAL_PROFILE_CONNECTED = SIGNAL_UPDATE_MESSAGES + 1;
    public static final int SIGNAL_UPDATE_SPLASH_STATE = SIGNAL_PROFILE_CONNECTED + 3;
    public static final int SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED = SIGNAL_UPDATE_SPLASH_STATE + 1;
    /**
     * 57 + 4 = 61; SYSTEM_TIME_TICK and ONLINE_TIME_DB_UPDATED, declared later, take 59 and 60
     * from this gap, and no code here takes 58.
     */
    public static final int SIGNAL_DEVICE_LOCALE_CHANGED = SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED + 4;
    public static final int SIGNAL_DATA_ERASING_COMPLETED = SIGNAL_DEVICE_LOCALE_CHANGED + 1;
    public static final int SIGNAL_XMPP_MUCUSERSSTATUS_UPDATED = SIGNAL_DATA_ERASING_COMPLETED + 1;
    public static final int SIGNAL_CHATS_UNREAD_COUNT_CHANGED = SIGNAL_XMPP_MUCUSERSSTATUS_UPDATED + 1;
    public static final int SIGNAL_XMPP_MUCSTATE_UPDATED = SIGNAL_CHATS_UNREAD_COUNT_CHANGED + 1;
    public static final int SIGNAL_SENT_SID_UPDATED = SIGNAL_XMPP_MUCSTATE_UPDATED + 1;
    public static final int SIGNAL_PHONEBOOK_CACHE_UPDATED = SIGNAL_SENT_SID_UPDATED + 1;
    public static final int SIGNAL_SMILEYS_LOADED = SIGNAL_PHONEBOOK_CACHE_UPDATED + 1;
    public static final int SIGNAL_PROFILE_DISCONNECTED = SIGNAL_SMILEYS_LOADED + 1;
    public static final int SIGNAL_FRIEND_REQUESTS_UPDATED = SIGNAL_PROFILE_DISCONNECTED + 1;
    public static final int SIGNAL_PRIVACY_UPDATED = SIGNAL_FRIEND_REQUESTS_UPDATED + 1;
    public static final int SIGNAL_ONLINE_TIME_DB_UPDATED = SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED + 3;
    public static final int SIGNAL_SYSTEM_TIME_TICK = SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED + 2;
    public static final int SIGNAL_TALK_CONTACT_UPDATED = SIGNAL_PRIVACY_UPDATED + 1;
    public static final int SIGNAL_ROOM_MEMBERS_UPDATED = SIGNAL_TALK_CONTACT_UPDATED + 1;
    public static final int SIGNAL_ROOMS_UPDATED = SIGNAL_ROOM_MEMBERS_UPDATED + 1;
    public static final int SIGNAL_BIG_AVATAR_LOADED = SIGNAL_ROOMS_UPDATED + 1;
    public static final int SIGNAL_FILE_DOWNLOADED = SIGNAL_BIG_AVATAR_LOADED + 1;
    public static final int SIGNAL_STICKERS_GALLERIES_UPDATED = SIGNAL_FILE_DOWNLOADED + 1;
    public static final int SIGNAL_STICKERS_GALLERY_DOWNLOADED = SIGNAL_STICKERS_GALLERIES_UPDATED + 1;
    public static final int SIGNAL_STICKERS_STICKER_DOWNLOADED = SIGNAL_STICKERS_GALLERY_DOWNLOADED + 1;
    public static final int SIGNAL_STICKERS_TAB_ICON_DOWNLOADED = SIGNAL_STICKERS_STICKER_DOWNLOADED + 1;
    public static final int SIGNAL_STICKERS_USERORDER_UPDATED = SIGNAL_STICKERS_TAB_ICON_DOWNLOADED + 1;
    public static final int SIGNAL_STICKERS_STOREORDER_UPDATED = SIGNAL_STICKERS_USERORDER_UPDATED + 1;
    public static final int SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED = SIGNAL_STICKERS_STOREORDER_UPDATED + 1;
    public static final int SIGNAL_STICKERS_DEMO_STICKER_DOWNLOADED = SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED + 1;
    public static final int SIGNAL_STICKERS_PRICELIST_UPDATED = SIGNAL_STICKERS_DEMO_STICKER_DOWNLOADED + 1;
    public static final int SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED = SIGNAL_STICKERS_PRICELIST_UPDATED + 1;
    /**
     * Evaluates to 87, the highest code declared here.
     */
    public static final int SIGNAL_TALKCONTACT_AVATAR_AVAILABLE = SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED + 1;

    private static final HashMap<String, SignalCatcher> mCatchers = new HashMap<String, SignalCatcher>();
    /**
     * Maps a code to its catchers in registration order; a catcher appears once per registration,
     * so one added twice for a code is notified twice per send. Lists are created on first use and
     * stay in the map, possibly empty, after their catchers are removed. This map's monitor also
     * guards mCatchersBacklinks.
     */
    private static final HashMap<Integer, ArrayList<SignalCatcher>> mCatchers_ = new HashMap<Integer, ArrayList<SignalCatcher>>();
    /**
     * Maps a catcher to each list in mCatchers_ it was added to, one entry per addition; the
     * entries are the very list objects held in mCatchers_, so removing from them changes the
     * registry directly.
     */
    private static final HashMap<SignalCatcher, ArrayList<ArrayList<SignalCatcher>>> mCatchersBacklinks = new HashMap<SignalCatcher, ArrayList<ArrayList<SignalCatcher>>>();

    public static final String HISTORY_REQUESTS_MANAGER_NOTIFY_SIGNAL = "HISTORY_REQUESTS_MANAGER_NOTIFY_SIGNAL";
    public static final String FILES_PROCESSOR_NOTIFY_SIGNAL = "FILES_PROCESSOR_NOTIFY_SIGNAL";
    public static final String MESSAGES_PROCESSOR_NOTIFY_SIGNAL = "MESSAGES_PROCESSOR_NOTIFY_SIGNAL";
    public static final String CHATS_MANAGER_NOTIFY_SIGNAL = "CHATS_MANAGER_NOTIFY_SIGNAL";
    public static final String CHAT_NOTIFY_SIGNAL = "CHAT_NOTIFY_SIGNAL";
    public static final String FRIENDS_REQUESTS_NOTIFY_SIGNAL = "FRIENDS_REQUESTS_NOTIFY_SIGNAL";
    public static final String CHAT_MANAGER_NOTIFY_SIGNAL = "CHAT_MANAGER_NOTIFY_SIGNAL";
    public static final String XMPP_ROSTER_NOTIFY_SIGNAL = "XMPP_ROSTER_NOTIFY_SIGNAL";
    public static final String SERVICE_NOTIFY_SIGNAL = "SERVICE_NOTIFY_SIGNAL";
    public static final String SPLASH_ACTIVITY_NOTIFY_SIGNAL = "SPLASH_ACTIVITY_NOTIFY_SIGNAL";
    public static final String MAIN_ACITIVTY_NOTIFY_SIGNAL = "MAIN_ACITIVTY_NOTIFY_SIGNAL";
    public static final String CONTACTLIST_NOTIFY_SIGNAL = "CONTACTLIST_NOTIFY_SIGNAL";
    public static final String IGNORED_LIST_NOTIFY_SIGNAL = "IGNORED_LIST_NOTIFY_SIGNAL";
    public static final String CHATS_FRAGMENT_NOTIFY_SIGNAL = "CHATS_FRAGMENT_NOTIFY_SIGNAL";
    public static final String CHATS_LIST_NOTIFY_SIGNAL = "CHATS_LIST_NOTIFY_SIGNAL";
    public static final String CONTACTS_FRAGMENT_NOTIFY_SIGNAL = "CONTACTS_FRAGMENT_NOTIFY_SIGNAL";
    public static final String VCARDS_BASE_NOTIFY_SIGNAL = "VCARDS_BASE_NOTIFY_SIGNAL";
    public static final String APP_NOTIFY_SIGNAL = "APP_NOTIFY_SIGNAL";
    public static final String FAST_MESSAGES_NOTIFY_SIGNAL = "FAST_MESSAGES_NOTIFY_SIGNAL";
    public static final String NOTIFY_MANAGER_NOTIFY_SIGNAL = "NOTIFY_MANAGER_NOTIFY_SIGNAL";
    public static final String DEVICE_INFO_NOTIFY_SIGNAL = "DEVICE_INFO_NOTIFY_SIGNAL";
    public static final String STATUS_FRAGMENT_NOTIFY_SIGNAL = "STATUS_FRAGMENT_NOTIFY_SIGNAL";
    public static final String MENU_FRAGMENT_NOTIFY_SIGNAL = "MENU_FRAGMENT_NOTIFY_SIGNAL";
    public static final String MUC_INVITE_ACTIVITY_NOTIFY_SIGNAL = "MUC_INVITE_ACTIVITY_NOTIFY_SIGNAL";
public static final String MUC_USERS_ACTIVITY_NOTIFY_SIGNAL = "MUC_USERS_ACTIVITY_NOTIFY_SIGNAL";
    public static final String PROFILE_FRAGMENT_NOTIFY_SIGNAL = "PROFILE_FRAGMENT_NOTIFY_SIGNAL";
    public static final String SMS_CATCHER_ACTIVITY_NOTIFY_SIGNAL = "SMS_CATCHER_ACTIVITY_NOTIFY_SIGNAL";
    public static final String USER_INFO_ACITIVTY_NOTIFY_SIGNAL = "USER_INFO_ACITIVTY_NOTIFY_SIGNAL";
    public static final String PROFILE_VCARD_NOTIFY_SIGNAL = "PROFILE_VCARD_NOTIFY_SIGNAL";
    public static final String LOGIN_ACITIVTY_NOTIFY_SIGNAL = "LOGIN_ACITIVTY_NOTIFY_SIGNAL";
    public static final String TALK_ATIVITY_NOTIFY_SIGNAL = "TALK_ATIVITY_NOTIFY_SIGNAL";

    /**
     * Both the backlink map keys and list removal go through equals and hashCode, so a subclass
     * overriding them makes equal catchers interchangeable to removeCatcher.
     */
    public static abstract class SignalCatcher {
        private boolean mAlive = true;

        /**
         * Called from the task that sendSignal or sendSignalTimed posts to MT, not inside the
         * send; data is the send's own varargs array, the same array object for every catcher that
         * send notifies.
         */
        public abstract void onSignal(int signal_id, Object... data);

    }

    /**
     * A null catcher or no codes changes nothing. Repeated calls accumulate: addCatcher(c, 5) then
     * addCatcher(c, 5, 6) leaves c twice in the list for 5, once in the list for 6, and three
     * backlinks, all of which a single removeCatcher(c) undoes.
     */
    public static void addCatcher(SignalCatcher catcher, int... required_signals) {
        if (catcher != null && required_signals.length != 0) {
            synchronized (mCatchers_) {
                // add backlinks, after those of an earlier call for the same catcher
                ArrayList<ArrayList<SignalCatcher>> links = mCatchersBacklinks.get(catcher);
                if (links == null)
                    links = new ArrayList<ArrayList<SignalCatcher>>();

                for (int signal_id : required_signals) {
                    ArrayList<SignalCatcher> catchers = mCatchers_.get(signal_id);

                    boolean put = false;

                    if (catchers == null) {
                        catchers = new ArrayList<SignalCatcher>();
                        put = true;
                    }

                    catchers.add(catcher);

                    // Records this exact list, once per addition, so removeCatcher takes out one
                    // occurrence per recorded link.
                    links.add(catchers);

                    // Only a new list is stored; an existing one was changed in place, keeping it
                    // the same object that earlier backlinks point to.
                    if (put) {
                        mCatchers_.put(signal_id, catchers);
                    }
                }

                // Needed when links was created above; otherwise it stores the same list again.
                mCatchersBacklinks.put(catcher, links);
            }
        }
    }

    /**
     * Removes catcher from every list recorded for it. A catcher never added, or already removed,
     * does nothing. Tasks already posted by sendSignal are not withdrawn.
     */
    public static void removeCatcher(SignalCatcher catcher) {
        if (catcher != null) {
            synchronized (mCatchers_) {
                // Taking the entry out first makes a second removeCatcher for the same catcher
                // find nothing.
                ArrayList<ArrayList<SignalCatcher>> links = mCatchersBacklinks.remove(catcher);

                if (links != null) {
                    for (ArrayList<SignalCatcher> catchers : links) {
                        // ArrayList.remove drops only the first equal element, matching the one
                        // link recorded per addition. If a recorded list lacks the catcher, the
                        // exception ends the loop with the backlink entry already gone and earlier
                        // lists already cleaned.
                        if (!catchers.remove(catcher)) {
                            throw new RuntimeException("Broken backlink detected");
                        }

                        if (LOG.isLogEnabled()) LOG.DO("Signals", "Catcher removed");

                        // The emptied list stays in mCatchers_ with its capacity trimmed, and a
                        // later addCatcher for that code adds to it again.
                        if (catchers.size() == 0) {
                            catchers.trimToSize();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts one MT task per catcher registered for code at the moment of the call, in list order;
     * a code with no catchers is dropped, and catchers added afterwards never see it. Holding the
     * lock while walking the list keeps addCatcher and removeCatcher on other threads from
     * changing it mid-loop.
     */
    public static void sendSignal(final int code, final Object... args) {
        synchronized (mCatchers_) {
            ArrayList<SignalCatcher> catchers = mCatchers_.get(code);

            // Covers both a code never registered and a list emptied by removeCatcher.
            if (catchers != null && catchers.size() != 0) {
                for (final SignalCatcher catcher : catchers) {
                    MT.post(new MTTask() {

                        @Override
                        public void execute() {
                            catcher.onSignal(code, args);
                        }
                    });
                }
            }
        }
    }

    /**
     * Works like sendSignal but hands delay to MT.post; the catcher set is fixed when this is
     * called, not when the delay ends, so a catcher removed during the delay is still called and
     * one added during it is not.
     */
    public static void sendSignalTimed(final int code, long delay, final Object... args) {
        synchronized (mCatchers_) {
            ArrayList<SignalCatcher> catchers = mCatchers_.get(code);

            if (catchers != null && catchers.size() != 0) {
                for (final SignalCatcher catcher : catchers) {
                    MT.post(new MTTask() {

                        @Override
                        public void execute() {
                            catcher.onSignal(code, args);
                        }
                    }, delay);
                }
            }
        }
    }
}

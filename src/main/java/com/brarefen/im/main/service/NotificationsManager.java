/*
 * Posts and cancels Android status-bar notifications for chat messages, room invites, friend
 * requests, joined friends and device activation changes. init stores the context and the system
 * NotificationManager, then registers one signal catcher. Each incoming signal goes through that
 * catcher's switch to a private post or cancel method, after checks on profile data, version lock,
 * splash state and the mute flag. Each kind of notification gets a numeric id computed from a hash
 * of its partner, room or device string, and the matching cancel method recomputes the same id, so
 * post and cancel formulas must stay in step. Static sets and maps record which notifications are
 * showing, so repeat signals can update instead of alerting again and bulk removal can find every
 * posted id.
 */
package com.brarefen.im.main.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.FastMessagesActivity;
import com.brarefen.im.ui.activities.FriendsRequestsActivity;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.fragments.ProfileFragment;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.notification.BuiltinStyleProvider;
import com.brarefen.im.utils.notification.RemoteViewBuilder;
import com.brarefen.im.utils.settings.privacy_settings.PrivacyManager;
import com.brarefen.im.utils.settings.silence_manager.SilenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and methods. init must run once before any other method:
 * mNotificationManager and mPersonalContext stay null until then, and every post or cancel
 * dereferences them.
 */
public class NotificationsManager {
    
    /**
     * Broadcast action sent to TalkBroadcastListener by the accept button of a friend-request
     * notification. The reject action below is its counterpart, and the two intents differ only in
     * action.
     */
    public static final String ACTION_ACCEPT_FRIEND_OPERATION = "com.brarefen.im.ACTION_ACCEPT_FRIEND_OPERATION";
    public static final String ACTION_REJECT_FRIEND_OPERATION = "com.brarefen.im.ACTION_REJECT_FRIEND_OPERATION";
    
    /**
     * Extra keys put on the Intent that opens MainActivity from a notification tap. partner_id
     * carries the contact, room or requester id, and the other keys carry a device id or boolean
     * flags.
     */
    public static final String NOTIFICATION_PARTNER_EXTRA = "partner_id";
    public static final String NOTIFICATION_OPEN_PROFILE_TAB_EXTRA = "open_profile_tab";
    public static final String NOTIFICATION_DEVICE_ID_EXTRA = "device_id";
    public static final String NOTIFICATION_FAST_NOTIFY_EXTRA = "fast_notify";
    public static final String NOTIFICATION_OPEN_FRIENDS_REQUESTS_EXTRA = "open_friends_requests";
    
    private static final int APP_NOTIFY_ID = 1;
    /**
     * Fixed id for the aggregated friend-request notification, the same on every post, so each new
     * post replaces the previous one.
     */
    private static final int COMPLEX_FRIEND_REQUEST_NOTIFY_ID = 2;
    
    /**
     * Blink timing applied to every LED-enabled notification here: 700 ms on, then 1300 ms off, a
     * two-second cycle.
     */
    private static final int LED_ON_MS = 700;
    private static final int LED_OFF_MS = 1300;
    
    /** Context used to build notifications */
    private static Context mPersonalContext;
    
    /** Repository for all app notification */
    private static NotificationManager mNotificationManager;
    
    /**
     * Maps a sender id (contact JID or room id) to the hash of the content last handled for it,
     * computed in updateUnreadedMessage as text hash plus unread count. An entry survives
     * showUnreadedMessages cancelling the notification and is dropped only by
     * removeUnreadedMessage.
     */
    private static Map<String, Integer> mUnreadedMessagesHashes = new HashMap<String, Integer>();
    /**
     * Text hash plus message sid of the last unread message for which the fast-message popup was
     * launched. Starts at 0 and is replaced each time a new popup launches.
     */
    private static long mLastPopupMessageHash;
    
    /**
     * JIDs whose friend-joined notification is showing. Membership decides whether a repeat signal
     * only rebuilds the notification or also calls doNotify.
     */
    private static final Set<String> mActiveFriendJoinedNotifies = new HashSet<String>();
    
    /** Store devices for which notification was posted */
    private static Set<String> mDevicesNotifications = new HashSet<String>();
    
    /**
     * Room JIDs with an invite notification showing. notifyAboutMucInvite returns early for any
     * room already here, so a room can alert again only after cancelMucInviteNotify removes it.
     */
    private static Set<String> mMucInviteNotifications = new HashSet<String>();
    
    /**
     * Record of one requester's id and display name, stored per request in
     * mActiveFriendRequestNotifies. In this code only the map key is read back, to tell a new
     * request from an update.
     */
    private static class FriendRequestNotifyInfo {
        private String mJid;
        private String mName;
        
        private FriendRequestNotifyInfo(String jid, String name) {
            mJid = jid;
            mName = name;
        }
    }
    
    /**
     * Keyed by requester id. put replaces an existing entry, so a second signal for the same
     * requester overwrites the stored name and rebuilds the notification under the same id.
     */
    private static final Map<String, FriendRequestNotifyInfo> mActiveFriendRequestNotifies = new HashMap<String, FriendRequestNotifyInfo>();
    
    /**
     * Caches the context and the system NotificationManager, then registers one catcher for the
     * signal ids listed at the end of the addCatcher call.
     */
    public static void init(Context context_) {
        mPersonalContext = context_;
        mNotificationManager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        Signals.addCatcher(new Signals.SignalCatcher() {
            @Override
            public void onSignal(int id_, Object... args_) {
                // While profile data is absent or the app version is locked, every signal is
                // dropped, the clear and remove ones included, so at such times this catcher
                // neither posts nor cancels anything.
                if (ProfileDataManager.isProfileDataPresent() && !VersionChecker.isAppVersionLocked()) {
                    switch (id_) {
                    // MUC invite received
                    case Signals.SIGNAL_INVITED_TO_ROOM:
                        // args_[0] is the room id and args_[1] the inviter JID. An unknown room id
                        // gives null from Rooms.getRoom, and the invite is then skipped without a
                        // notification.
                        if (FastResources.isSplashDisplayed() && checkIsCanShowNotifications()) {
                            Rooms.Room room = Rooms.getRoom((String) args_[0]);
                            if (room != null) {
                                notifyAboutMucInvite(room, (String) args_[1]);
                            }
                        }
                        break;
                    // MUC invite notify must be removed
                    case Signals.SIGNAL_CLEAR_MUC_INVITE_NOTIFY:
                        if (FastResources.isSplashDisplayed()) {
                            cancelMucInviteNotify((String) args_[0]);
                        }
                        break;
                    // New friend request
                    case Signals.SIGNAL_PROCEED_FRIEND_REQ_WITH_NAME:
                        // No friend-request notification is posted while FriendsRequestsActivity
                        // is the topmost activity, while muted, or while friend-request
                        // notifications are switched off. Each break leaves the switch without
                        // posting.
                        if (FastResources.isSplashDisplayed()) {
                            Activity current_activity = TalkActivity.getTopmostActivity();
                            if (current_activity != null && current_activity instanceof FriendsRequestsActivity) {
                                break;
                            } else if (!checkIsCanShowNotifications() || !SettingsManager.getBooleanSetting(R.string.ft_enable_friend_req_notifications_bool)) {
                                break;
                            }
                            notifyAboutFriendRequest((String) args_[0], (String) args_[1]);
                        }
                        break;
                    // Friend request notify must be removed
                    case Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY:
                        // Runs without the splash or mute checks, so a request notification can be
                        // cleared even while notifications are suppressed.
                        clearFriendRequest((String) args_[0]);
                        break;
                    // Device activated
                    case Signals.SIGNAL_DEVICE_ACTIVATED:
                        if (FastResources.isSplashDisplayed() && checkIsCanShowNotifications()) {
                            // Device changes are not notified while the profile fragment is
                            // active. The existing notification for the same device is cancelled
                            // first, so an activation replaces an earlier deactivation notice that
                            // used the same id.
                            if (!ProfileFragment.mIsActive) {
                                String device_id = (String) args_[0];
                                String device_name = (String) args_[1];
                                removeDeviceNotify(device_id);
                                notifyAboutNewDevice(device_id, device_name);
                            }
                        }
                        break;
                    // Device deactivated
                    case Signals.SIGNAL_DEVICE_DEACTIVATED:
                        if (FastResources.isSplashDisplayed() && checkIsCanShowNotifications()) {
                            if (!ProfileFragment.mIsActive) {
                                String device_id = (String) args_[0];
                                String device_name = (String) args_[1];
                                // A deactivation of this very device, matched against
                                // FastResources.getDeviceUID, produces no notification.
                                if (!FastResources.getDeviceUID().equals(device_id)) {
                                    removeDeviceNotify(device_id);
                                    notifyAboutRemovedDevice(device_id, device_name);
                                }
                            }
                        }
                        break;
                    // Remove one device notify, or all of them when no device given
                    case Signals.SIGNAL_REMOVE_DEVICES_NOTIFY:
                        // With a device id, only that device's notification is cancelled. With no
                        // arguments, every tracked id is cancelled and the set is cleared after
                        // the loop; calling removeDeviceNotify inside the loop would modify the
                        // set during iteration and throw ConcurrentModificationException.
                        if (args_.length != 0) {
                            removeDeviceNotify((String) args_[0]);
                        } else {
                            for (String deviceid : mDevicesNotifications) {
                                // Must use the same hash divided by 5 as notifyAboutNewDevice and
                                // notifyAboutRemovedDevice, or the cancel misses the posted
                                // notification.
                                mNotificationManager.cancel(deviceid.hashCode() / 5);
                            }
                            mDevicesNotifications.clear();
                        }
                        break;
                    // Friend joined
                    case Signals.SIGNAL_FRIEND_JOINED:
                        if (FastResources.isSplashDisplayed() && checkIsCanShowNotifications()) {
                            // args_ carries the JID, first name and last name in that order. The
                            // friend-joined setting is checked here and again inside
                            // notifyAboutFriendJoined.
                            if (SettingsManager.getBooleanSetting(R.string.ft_enable_friend_joined_notification_bool)) {
                                notifyAboutFriendJoined((String) args_[0], (String) args_[1], (String) args_[2]);
                            }
                        }
                        break;
                    // Friend joined notify must be removed
                    case Signals.SIGNAL_CLEAR_FRIEND_JOINED_NOTIFY:
                        removeFriendJoinedNotify((String) args_[0]);
                        break;
                    // Unreaded messages updated
                    case Signals.SIGNAL_UPDATE_UNREADED_NOTIFY:
                        if (FastResources.isSplashDisplayed() && checkIsCanShowNotifications()) {
                            // The update is handed to MT.post instead of running on the signalling
                            // thread. execute reads the captured args_ as sid, preview text,
                            // unread count and UTC time, in that order and with those casts.
                            MT.post(new MTTask() {
                                @Override
                                public void execute() {
                                    updateUnreadedMessage((String) args_[0], (CharSequence) args_[1], (Integer) args_[2],
                                                    (Long) args_[3]);
                                }
                            });
                        }
                        break;
                    // Unreaded messages notify must be removed
                    case Signals.SIGNAL_REMOVE_UNREADED_NOTIFY:
                        // Removal is also deferred through MT.post. Unlike the update, it is not
                        // gated by splash or mute, so unread notifications are removed even while
                        // muted.
                        MT.post(new MTTask() {
                            @Override
                            public void execute() {
                                removeUnreadedMessage((String) args_[0]);
                            }
                        });
                        break;
                    // Several friend requests
                    case Signals.SIGNAL_PROCEED_COMPLEX_FRIEND_REQUEST:
                        if (FastResources.isSplashDisplayed() && checkIsCanShowNotifications()) {
                            notifyAboutComplexFriendRequest();
                        }
                        break;
                    // Several friend requests notify must be removed
                    case Signals.SIGNAL_CLEAR_COMPLEX_FRIEND_REQUEST:
                        // Cancels the aggregated request notification regardless of splash or mute
                        // state.
                        clearComplexFriendRequest();
                    default:
                        break;
                    }
                }
            }
        }, Signals.SIGNAL_INVITED_TO_ROOM, Signals.SIGNAL_CLEAR_MUC_INVITE_NOTIFY, Signals.SIGNAL_PROCEED_FRIEND_REQ_WITH_NAME, Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, Signals.SIGNAL_PROCEED_COMPLEX_FRIEND_REQUEST, Signals.SIGNAL_CLEAR_COMPLEX_FRIEND_REQUEST, Signals.SIGNAL_DEVICE_ACTIVATED, Signals.SIGNAL_DEVICE_DEACTIVATED, Signals.SIGNAL_REMOVE_DEVICES_NOTIFY, Signals.SIGNAL_FRIEND_JOINED, Signals.SIGNAL_CLEAR_FRIEND_JOINED_NOTIFY, Signals.SIGNAL_UPDATE_UNREADED_NOTIFY, Signals.SIGNAL_REMOVE_UNREADED_NOTIFY, Signals.SIGNAL_XMPP_VCARD_UPDATED);
    }
    
    /**
     * Returns false only while NotifyManager.mMute is set, logging the reason when logging is on.
     * The posting signals consult it, while the clear signals do not.
     */
    private static boolean checkIsCanShowNotifications() {
        if (NotifyManager.mMute) {
            if (LOG.isLogEnabled()) {
                LOG.DO("NotificationsManager", "Can not show notify. Mute flag is set.");
            }
            return false;
        }
        return true;
    }
    
    /**
     * True while a content hash is recorded for the id. That holds after a per-partner update,
     * even after showUnreadedMessages cancels the visible notification, until
     * removeUnreadedMessage drops the entry.
     */
    public static boolean hasUnreadedNotifyForId(String id) {
        return mUnreadedMessagesHashes.containsKey(id);
    }
    
    /**
     * Launches FastMessagesActivity for the eldest unread message unless that same message already
     * launched it. For example, text hash 500 and sid 7 give 507; a later call with the same
     * message finds 507 stored and does nothing.
     */
    private static void proceedPopupMessage() {
        Message message = ChatManager.getEldestUnreadedMessage();
        // With no message returned, nothing is launched and the stored hash stays as it was.
        if (message == null) {
            if (LOG.isLogEnabled()) {
                LOG.DO("NotificationsManager", "Message is null");
            }
            return;
        }
        long used_hash = mLastPopupMessageHash;
        long current_hash = message.getText().hashCode() + message.getSid();
        if (used_hash != current_hash) {
            mLastPopupMessageHash = current_hash;
            FastMessagesActivity.launch();
        }
    }
    
    /**
     * Notify about new message for specified contact or conference.
     *
     * @param sid_
     *            Sender ID (Contact ID or MUC room ID)
     * @param unreaded_
     *            Unreaded messages preview
     * @param unreadedCount_
     *            Number of unreaded messages
     * @param utcTime_
     *            Message time (UTC)
     */
    @SuppressLint("NewApi")
    private static void updateUnreadedMessage(String sid_, CharSequence unreaded_, int unreadedCount_, long utcTime_) {
        // The outer gate is the global notification switch. After it, conferences always pass,
        // while contacts pass only when they are not ignored and have no pending friend request.
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) { // If notifications enabled
            if (JID.itIsConference(sid_) // Conference
                            || (!TalkContacts.isIgnored(sid_) && !TalkContacts.hasFriendReqWithJid(sid_))) { // Contact that is not ignored and has no pending friend request
                CharSequence messageText;
                // In privacy-protected mode the preview is replaced by a generic string resource,
                // so the notification shows no message text and the hash below then varies only
                // with the unread count.
                if (PrivacyManager.isProtected()) {
                    messageText = FastResources.getText(R.string.ft_you_have_new_messages);
                } else {
                    messageText = unreaded_.toString();
                }
                Integer used_hash = mUnreadedMessagesHashes.get(sid_);
                // Dedup key: for example, text hash 1000 with 3 unread gives 1003, and a repeat
                // signal with the same text and count finds 1003 stored and posts nothing.
                int current_hash = messageText.hashCode() + unreadedCount_;
                if (used_hash == null || used_hash != current_hash) {
                    if (LOG.isLogEnabled()) {
                        LOG.DO("NotificationsManager", "Updating notification for " + sid_);
                    }
                    // The popup check runs only for contacts, never for conferences. It runs
                    // before the category setting below, so it fires even when contact
                    // notifications are switched off.
                    if (!JID.itIsConference(sid_)) {
                        proceedPopupMessage();
                    }
                    // The hash is stored before the category setting and the room lookup, so
                    // content suppressed by either is still recorded and is not reconsidered until
                    // the text or the count changes.
                    mUnreadedMessagesHashes.put(sid_, current_hash);
                    if ((JID.itIsConference(sid_) ? SettingsManager.getBooleanSetting(R.string.ft_enable_muc_notifications_bool)
                                    : SettingsManager.getBooleanSetting(R.string.ft_enable_contacts_notifications_bool))) {
                        // The notification id is the sender id hash divided by 123, truncated
                        // toward zero: hash 24600 gives 200 and hash -250 gives -2.
                        // removeUnreadedMessage and showUnreadedMessages recompute the same value,
                        // and the PendingIntent request code is that id plus 2.
                        int id = sid_.hashCode() / 123;
                        Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                        activity_intent.putExtra(NOTIFICATION_PARTNER_EXTRA, sid_);
                        activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE, 2 + id, activity_intent,
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        Notification.Builder builder = new Notification.Builder(mPersonalContext);
                        Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getMessageIconBar())
                                        .setContentIntent(contentIntent).build();
                        
                        // LED settings apply only when SilenceManager allows notifications. A
                        // colour setting of 0 leaves the lights off; any other value becomes the
                        // ARGB blink colour for the sender's category.
                        if (SilenceManager.allowNotifications()) {
                            if (JID.itIsConference(sid_)) {
                                int muc_color = SettingsManager.getHexIntSetting(R.string.ft_muc_led_notify_int);
                                if (muc_color != 0) {
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.ledARGB = muc_color;
                                    notification.ledOffMS = LED_OFF_MS;
                                    notification.ledOnMS = LED_ON_MS;
                                }
                            } else {
                                int contacts_color = SettingsManager.getHexIntSetting(R.string.ft_contacts_led_notify_int);
                                if (contacts_color != 0) {
                                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                    notification.ledARGB = contacts_color;
                                    notification.ledOffMS = LED_OFF_MS;
                                    notification.ledOnMS = LED_ON_MS;
                                }
                            }
                        }
                        
                        Bitmap photo = null;
                        String sender = null;
                        // Rooms use the built-in room avatar, and contacts use their vCard avatar
                        // filtered for notifications. Either one falls back to NO_AVATAR when it
                        // is null.
                        if (JID.itIsConference(sid_)) {
                            photo = DummyImagesCache.MUC_ONLINE_AVATAR;
                        } else {
                            photo = AvatarViewer.filterForNotification(VCardsBaseA.requestAvatar(sid_));
                        }
                        if (photo == null) {
                            photo = DummyImagesCache.NO_AVATAR;
                        }
                        if (JID.itIsConference(sid_)) {
                            Rooms.Room room = Rooms.getRoom(sid_);
                            // If the room is not known, the method returns without posting, after
                            // the hash above was already stored.
                            if (room == null) {
                                return;
                            }
                            sender = room.getTopic();
                        } else {
                            sender = NameFormatter.getForDisplayString(sid_);
                        }
                        // The time text is derived from the message UTC time and the current UTC
                        // time. The unread count is passed through to the layout.
                        RemoteViewBuilder.build(notification, sender, messageText,
                                        TimeUtils.getNotifyTimeUTC(utcTime_, TimeUtils.currentUTCNotAutoReset()), unreadedCount_,
                                        photo, true);
                        // Posting under the same id replaces an earlier notification for this
                        // sender instead of adding a second one.
                        mNotificationManager.notify(id, notification);
                    }
                }
            }
        }
    }
    
    /**
     * Posts a generic new-messages notice with no sender details, subject to the global switch and
     * the room or contact switch. Tapping it opens MainActivity with the fast-notify extra set.
     */
    public static void showSimpleUnreadedMessage(boolean isMUC) {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            if (isMUC ? SettingsManager.getBooleanSetting(R.string.ft_enable_muc_notifications_bool)
                            : SettingsManager.getBooleanSetting(R.string.ft_enable_contacts_notifications_bool)) {
                // Fixed ids: 112 for rooms and 113 for contacts, so at most one simple notice per
                // kind exists. clearSimpleNotifies cancels exactly these two, and the request
                // codes become 114 and 115.
                int id = isMUC ? 111 + 1 : 111 + 2;
                
                Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                activity_intent.putExtra(NOTIFICATION_FAST_NOTIFY_EXTRA, true);
                activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE, 2 + id, activity_intent,
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                
                Notification.Builder builder = new Notification.Builder(mPersonalContext);
                Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getMessageIconBar())
                                .setContentIntent(contentIntent).build();
                
                if (SilenceManager.allowNotifications()) {
                    
                    if (isMUC) {
                        int muc_color = SettingsManager.getHexIntSetting(R.string.ft_muc_led_notify_int);
                        if (muc_color != 0) {
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                            notification.ledARGB = muc_color;
                            notification.ledOffMS = LED_OFF_MS;
                            notification.ledOnMS = LED_ON_MS;
                        }
                    } else {
                        int contacts_color = SettingsManager.getHexIntSetting(R.string.ft_contacts_led_notify_int);
                        if (contacts_color != 0) {
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                            notification.ledARGB = contacts_color;
                            notification.ledOffMS = LED_OFF_MS;
                            notification.ledOnMS = LED_ON_MS;
                        }
                    }
                }
                
                Bitmap photo = null;
                if (isMUC) {
                    photo = DummyImagesCache.MUC_ONLINE_AVATAR;
                } else {
                    photo = DummyImagesCache.DUMMY_CONTACT;
                }
                if (photo == null) {
                    photo = DummyImagesCache.NO_AVATAR;
                }
                // The sender is a fixed literal, and the unread count passed is 0 because no count
                // is known here.
                String sender = "4talk";
                CharSequence messageText = FastResources.getText(R.string.ft_you_have_new_messages);
                RemoteViewBuilder.build(notification, sender, messageText,
                                TimeUtils.getNotifyTimeUTC(TimeUtils.currentUTCNotAutoReset(), TimeUtils.currentUTCNotAutoReset()),
                                0, photo, false);
                mNotificationManager.notify(id, notification);
            }
        }
    }
    
    /**
     * Replaces all per-partner notifications with a single summary under a fixed id. Only the
     * global switch is checked, and the room LED colour setting is used whatever the senders are.
     */
    public static void showUnreadedMessages() {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            
            if (LOG.isLogEnabled()) {
                LOG.DO("NotificationsManager", "Updating dummy notification");
            }
            // 111 + 377 = 488; removeUnreadedMessages cancels the same sum.
            int id = 111 + 377;
            
            Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
            activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE, 2 + id, activity_intent,
                            Intent.FLAG_ACTIVITY_NEW_TASK);
            
            Notification.Builder builder = new Notification.Builder(mPersonalContext);
            Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getMessageIconBar())
                            .setContentIntent(contentIntent).build();
            
            if (SilenceManager.allowNotifications()) {
                int muc_color = SettingsManager.getHexIntSetting(R.string.ft_muc_led_notify_int);
                if (muc_color != 0) {
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.ledARGB = muc_color;
                    notification.ledOffMS = LED_OFF_MS;
                    notification.ledOnMS = LED_ON_MS;
                }
            }
            
            Bitmap photo = FastResources.getBitmap(R.drawable.ic_launcher);
            String sender = "4talk";
            // The message text is a fixed literal, not a string resource, so it does not follow
            // the device locale.
            String messageText = "У вас есть новые сообщения";
            RemoteViewBuilder.buildDummyUnreaded(notification, sender, messageText,
                            TimeUtils.getNotifyTimeUTC(TimeUtils.currentUTCNotAutoReset(), TimeUtils.currentUTCNotAutoReset()),
                            photo);
            
            // Per-partner notifications are posted with the partner id hash as identifier
            for (String sid : mUnreadedMessagesHashes.keySet()) {
                // Cancels each per-partner notification by its hash/123 id but leaves the recorded
                // hashes in place, so an updateUnreadedMessage call with unchanged content does
                // not bring that notification back.
                mNotificationManager.cancel(sid.hashCode() / 123);
            }
            
            mNotificationManager.notify(id, notification);
        }
    }
    
    /**
     * Cancels only the summary id 488. Per-partner notifications and recorded hashes are
     * untouched.
     */
    public static void removeUnreadedMessages() {
        int id = 111 + 377;
        mNotificationManager.cancel(id);
    }
    
    /**
     * Forgets the recorded hash first, so the next update for this sender always posts. Then it
     * cancels the per-partner id, computed as in updateUnreadedMessage.
     */
    public static void removeUnreadedMessage(String sid_) {
        mUnreadedMessagesHashes.remove(sid_);
        int id = sid_.hashCode() / 123;
        mNotificationManager.cancel(id);
    }
    
    /**
     * Cancels every notification the app has showing through this manager, but leaves all tracking
     * sets and maps unchanged.
     */
    public static void clear() {
        mNotificationManager.cancelAll();
    }
    
    /**
     * Cancels the two fixed ids posted by showSimpleUnreadedMessage.
     */
    public static void clearSimpleNotifies() {
        mNotificationManager.cancel(111 + 1);
        mNotificationManager.cancel(111 + 2);
    }
    
    /**
     * Requires the global, system and friend-joined switches. The first post for a JID also calls
     * doNotify, while a repeat only rebuilds the notification.
     */
    private static void notifyAboutFriendJoined(String partnerJID, String firstName, String lastName) {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            if (SettingsManager.getBooleanSetting(R.string.ft_enable_sys_notifications_bool)) {
                if (SettingsManager.getBooleanSetting(R.string.ft_enable_friend_joined_notification_bool)) {
                    // The id is the JID hash divided by 3, plus 1: hash 3000 gives 1001. The
                    // PendingIntent uses the hash over 3 without the +1 as its request code.
                    // removeFriendJoinedNotify computes the same id as 1 + hash/3.
                    int id = partnerJID.hashCode() / 3 + 1;
                    if (!mActiveFriendJoinedNotifies.contains(partnerJID)) {
                        NotifyManager.doNotify(2, true, "service");
                        if (LOG.isLogEnabled()) {
                            LOG.DO("NotificationsManager", "Posting notification for joined " + partnerJID);
                        }
                    } else {
                        if (LOG.isLogEnabled()) {
                            LOG.DO("NotificationsManager", "Updating notification for joined " + partnerJID);
                        }
                    }
                    // Added after the new-versus-update check, so that check sees the state from
                    // before this call. Adding a JID that is already present changes nothing.
                    mActiveFriendJoinedNotifies.add(partnerJID);
                    
                    Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                    activity_intent.putExtra(NOTIFICATION_PARTNER_EXTRA, partnerJID);
                    activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE,
                                    partnerJID.hashCode() / 3, activity_intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    Notification.Builder builder = new Notification.Builder(mPersonalContext);
                    Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getFriendJoinedIconBar())
                                    .setContentIntent(contentIntent).build();
                    
                    if (SilenceManager.allowNotifications()) {
                        int color = SettingsManager.getHexIntSetting(R.string.ft_sys_led_notify_int);
                        if (color != 0) {
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                            notification.ledARGB = color;
                            notification.ledOffMS = LED_OFF_MS;
                            notification.ledOnMS = LED_ON_MS;
                        }
                    }
                    
                    // Falls back to the default avatar drawable when the filtered vCard avatar is
                    // null.
                    Bitmap photo = AvatarViewer.filterForNotification(VCardsBaseA.requestAvatar(partnerJID));
                    if (LOG.isLogEnabled()) {
                        LOG.DO("NotificationsManager", "Avatar for joined " + photo);
                    }
                    if (photo == null) {
                        photo = FastResources.getBitmap(R.drawable.ft_img_default_avatar);
                    }
                    String sender = NameFormatter.getForDisplayString(partnerJID);
                    String messageText = FastResources.getString(R.string.ft_friend_joined_hint);
                    // The time shown is the current hour and minute at posting, not a time carried
                    // by the signal.
                    RemoteViewBuilder.buildFriendJoined(notification, sender, messageText,
                                    StringUtils.getHMTimeFormattedString(TimeUtils.currentNotAutoReset()), photo);
                    mNotificationManager.notify(partnerJID.hashCode() / 3 + 1, notification);
                }
            }
        }
    }
    
    /**
     * Drops the JID from the tracking set so a later join counts as new, then cancels 1 + hash/3,
     * equal to the posted id.
     */
    private static void removeFriendJoinedNotify(String jid) {
        mActiveFriendJoinedNotifies.remove(jid);
        mNotificationManager.cancel(1 + jid.hashCode() / 3);
    }
    
    /**
     * Needs the global and system switches. Posts under the device id hash divided by 5 (hash 1005
     * gives 201) and records the device, so SIGNAL_REMOVE_DEVICES_NOTIFY with no arguments can
     * cancel it later.
     */
    private static void notifyAboutNewDevice(String deviceId, String deviceName) {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            if (SettingsManager.getBooleanSetting(R.string.ft_enable_sys_notifications_bool)) {
                NotifyManager.doNotify(2, true, "service");
                
                Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                activity_intent.putExtra(NOTIFICATION_OPEN_PROFILE_TAB_EXTRA, true);
                activity_intent.putExtra(NOTIFICATION_DEVICE_ID_EXTRA, deviceId);
                activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE,
                                deviceId.hashCode() / 5, activity_intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                
                Notification.Builder builder = new Notification.Builder(mPersonalContext);
                Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getDeviceActivatedBar())
                                .setContentIntent(contentIntent).build();
                
                if (SilenceManager.allowNotifications()) {
                    int color = SettingsManager.getHexIntSetting(R.string.ft_sys_led_notify_int);
                    if (color != 0) {
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.ledARGB = color;
                        notification.ledOffMS = LED_OFF_MS;
                        notification.ledOnMS = LED_ON_MS;
                    }
                }
                String title = FastResources.getString(R.string.app_name);
                String messageText = FastResources.getString(R.string.ft_device_activated, deviceName);
                RemoteViewBuilder.buildDevice(notification, title, messageText,
                                StringUtils.getHMTimeFormattedString(TimeUtils.currentNotAutoReset()), true);
                mNotificationManager.notify(deviceId.hashCode() / 5, notification);
                // Recorded after posting; a device id already present stays in the set only once.
                mDevicesNotifications.add(deviceId);
            }
        }
    }
    
    /**
     * Unlike notifyAboutNewDevice, it checks no settings itself; its only gates are the splash,
     * mute, profile-fragment and own-device checks in the signal handler. Id and request code both
     * use hash/5, so it replaces any notice for the same device.
     */
    private static void notifyAboutRemovedDevice(String deviceId, String deviceName) {
        NotifyManager.doNotify(2, true, "service");
        Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
        activity_intent.putExtra(NOTIFICATION_OPEN_PROFILE_TAB_EXTRA, true);
        activity_intent.putExtra(NOTIFICATION_DEVICE_ID_EXTRA, deviceId);
        activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE, deviceId.hashCode() / 5,
                        activity_intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        
        Notification.Builder builder = new Notification.Builder(mPersonalContext);
        Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getDeviceDeactivatedBar())
                        .setContentIntent(contentIntent).build();
        
        if (SilenceManager.allowNotifications()) {
            int color = SettingsManager.getHexIntSetting(R.string.ft_sys_led_notify_int);
            if (color != 0) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledARGB = color;
                notification.ledOffMS = LED_OFF_MS;
                notification.ledOnMS = LED_ON_MS;
            }
        }
        String title = FastResources.getString(R.string.app_name);
        String messageText = FastResources.getString(R.string.ft_device_deactivated, deviceName);
        RemoteViewBuilder.buildDevice(notification, title, messageText,
                        StringUtils.getHMTimeFormattedString(TimeUtils.currentNotAutoReset()), false);
        mNotificationManager.notify(deviceId.hashCode() / 5, notification);
        mDevicesNotifications.add(deviceId);
    }
    
    /**
     * Untracks the device and cancels its hash/5 id. Cancelling an id with nothing showing has no
     * effect.
     */
    private static void removeDeviceNotify(String deviceId) {
        mDevicesNotifications.remove(deviceId);
        mNotificationManager.cancel(deviceId.hashCode() / 5);
    }
    
    /**
     * Needs the global and room switches. A room already in mMucInviteNotifications causes an
     * immediate return, so only the first invite per room is posted and later ones are dropped
     * until cancelMucInviteNotify runs.
     */
    private static void notifyAboutMucInvite(Rooms.Room room, String inviterJID) {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            if (SettingsManager.getBooleanSetting(R.string.ft_enable_muc_notifications_bool)) {
                String sid = room.getJID();
                if (mMucInviteNotifications.contains(sid)) {
                    return;
                } else {
                    mMucInviteNotifications.add(sid);
                    NotifyManager.doNotify(3, true, sid);
                }
                Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                activity_intent.putExtra(NOTIFICATION_PARTNER_EXTRA, sid);
                activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The request code is 2 plus hash over 5, while the notification id below is hash
                // over 5 without the 2.
                PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE, 2 + sid.hashCode() / 5,
                                activity_intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                
                Notification.Builder builder = new Notification.Builder(mPersonalContext);
                Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getMucInviteIconBar())
                                .setContentIntent(contentIntent).build();
                
                if (SilenceManager.allowNotifications()) {
                    int muc_color = SettingsManager.getHexIntSetting(R.string.ft_muc_led_notify_int);
                    if (muc_color != 0) {
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.ledARGB = muc_color;
                        notification.ledOffMS = LED_OFF_MS;
                        notification.ledOnMS = LED_ON_MS;
                    }
                }
                
                Bitmap photo = FastResources.getBitmap(R.drawable.ft_img_muc_avatar);
                String mucName = room.getTopic();
                // The inviter's first name is derived from the inviter JID and inserted into the
                // invite string resource.
                String messageText = FastResources.getString(R.string.ft_muc_invited_notify,
                                NameTool.getFirstNameForChatAbility(inviterJID));
                RemoteViewBuilder.build(notification, mucName, messageText,
                                StringUtils.getHMTimeFormattedString(TimeUtils.currentNotAutoReset()), 0, photo, false);
                // Must match cancelMucInviteNotify, which cancels the room id hash over 5.
                mNotificationManager.notify(sid.hashCode() / 5, notification);
            }
        }
    }
    
    /**
     * Untracks the room first, so the next invite for it is posted again.
     */
    private static void cancelMucInviteNotify(String sid_) {
        mMucInviteNotifications.remove(sid_);
        mNotificationManager.cancel(sid_.hashCode() / 5);
    }
    
    /**
     * Requires the global and system switches. The requester id and display name come from the
     * signal, and the map entry decides whether doNotify is called.
     */
    private static void notifyAboutFriendRequest(String id, String name) {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            if (SettingsManager.getBooleanSetting(R.string.ft_enable_sys_notifications_bool)) {
                // The id is the requester id hash divided by 70: hash 7000 gives 100. The content
                // intent and both button intents use 102 as request code, and clearFriendRequest
                // recomputes 100.
                int notification_id = id.hashCode() / 70;
                if (!mActiveFriendRequestNotifies.containsKey(id)) {
                    NotifyManager.doNotify(2, true, "service");
                    if (LOG.isLogEnabled()) {
                        LOG.DO("NotificationsManager", "Posting notification for request " + id);
                    }
                } else {
                    if (LOG.isLogEnabled()) {
                        LOG.DO("NotificationsManager", "Updating notification for request " + id);
                    }
                }
                mActiveFriendRequestNotifies.put(id, new FriendRequestNotifyInfo(id, name));
                
                Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                activity_intent.putExtra(NOTIFICATION_PARTNER_EXTRA, id);
                activity_intent.putExtra(NOTIFICATION_OPEN_FRIENDS_REQUESTS_EXTRA, true);
                activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE, 2 + notification_id,
                                activity_intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                
                Notification.Builder builder = new Notification.Builder(mPersonalContext);
                Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getFriendRequestIconBar())
                                .setContentIntent(contentIntent).build();
                
                if (SilenceManager.allowNotifications()) {
                    int color = SettingsManager.getHexIntSetting(R.string.ft_sys_led_notify_int);
                    if (color != 0) {
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.ledARGB = color;
                        notification.ledOffMS = LED_OFF_MS;
                        notification.ledOnMS = LED_ON_MS;
                    }
                }
                
                String sender = name;
                Bitmap photo = FastResources.getBitmap(R.drawable.ft_img_default_friend_request);
                // The notification is passed to RemoteViewBuilder twice: first with sender and
                // time, then to buildFriendBig with the accept and reject intents. Both calls get
                // the same photo and the same time text.
                RemoteViewBuilder.buildFriend(notification, sender,
                                StringUtils.getHMTimeFormattedString(TimeUtils.currentNotAutoReset()), photo);
                // The expanded notice answers the request through TalkBroadcastListener.
                PendingIntent accept = PendingIntent.getBroadcast(TalkApplication.INSTANCE, 2 + notification_id, new Intent(ACTION_ACCEPT_FRIEND_OPERATION, null,
                                TalkApplication.INSTANCE, TalkBroadcastListener.class).putExtra(NOTIFICATION_PARTNER_EXTRA, id), PendingIntent.FLAG_UPDATE_CURRENT);
                // Shares its request code with accept but has a different action, so
                // Intent.filterEquals treats the two as distinct PendingIntents.
                // FLAG_UPDATE_CURRENT refreshes only each one's own extras, and both carry the
                // requester id under partner_id.
                PendingIntent reject = PendingIntent.getBroadcast(TalkApplication.INSTANCE, 2 + notification_id, new Intent(ACTION_REJECT_FRIEND_OPERATION, null,
                                TalkApplication.INSTANCE, TalkBroadcastListener.class).putExtra(NOTIFICATION_PARTNER_EXTRA, id), PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViewBuilder.buildFriendBig(notification, sender, accept, reject,
                                StringUtils.getHMTimeFormattedString(TimeUtils.currentNotAutoReset()), photo);
                // The same id replaces an earlier notice for the same requester.
                mNotificationManager.notify(notification_id, notification);
            }
        }
    }
    
    /**
     * Removes the stored info and cancels hash/70. It is reached even while notifications are
     * muted.
     */
    private static void clearFriendRequest(String id) {
        mActiveFriendRequestNotifies.remove(id);
        int notification_id = id.hashCode() / 70;
        mNotificationManager.cancel(notification_id);
    }
    
    /**
     * Needs the global and system switches, and calls doNotify on every post. The fixed id means
     * repeated signals replace a single aggregated notice, and FLAG_UPDATE_CURRENT keeps one
     * PendingIntent while refreshing its extras.
     */
    private static void notifyAboutComplexFriendRequest() {
        if (SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
            if (SettingsManager.getBooleanSetting(R.string.ft_enable_sys_notifications_bool)) {
                NotifyManager.doNotify(2, true, "service");
                
                Intent activity_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
                activity_intent.putExtra(NOTIFICATION_OPEN_FRIENDS_REQUESTS_EXTRA, true);
                activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(TalkApplication.INSTANCE,
                                COMPLEX_FRIEND_REQUEST_NOTIFY_ID, activity_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                Notification.Builder builder = new Notification.Builder(mPersonalContext);
                Notification notification = builder.setSmallIcon(BuiltinStyleProvider.getFriendRequestIconBar())
                                .setContentIntent(contentIntent).build();
                
                if (SilenceManager.allowNotifications()) {
                    int color = SettingsManager.getHexIntSetting(R.string.ft_sys_led_notify_int);
                    if (color != 0) {
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.ledARGB = color;
                        notification.ledOffMS = LED_OFF_MS;
                        notification.ledOnMS = LED_ON_MS;
                    }
                }
                RemoteViewBuilder.buildComplexFriend(notification);
                // clearComplexFriendRequest cancels this same constant id.
                mNotificationManager.notify(COMPLEX_FRIEND_REQUEST_NOTIFY_ID, notification);
            }
        }
    }
    
    private static void clearComplexFriendRequest() {
        mNotificationManager.cancel(COMPLEX_FRIEND_REQUEST_NOTIFY_ID);
    }
}

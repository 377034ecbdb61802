/*
 * Turns outgoing messages into send requests and folds server results and synced history into
 * storage and open chats. The send methods build a message and pass it to
 * MessagesOfflineQueue.sendOrPut, which calls back into compileAndSend; most of them also open the
 * chat and post the message. compileAndSend's response callback removes the message from the
 * offline and forwarding queues and runs checkForRealtimeSync with the server sid. checkForSync
 * stores batches of history, and infoToMessage picks the message class from the text. The two sync
 * methods share one scratch list and serialize on it, while the send methods lock the class.
 */
package com.brarefen.im.data.messaging;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.FriendJoinedMessage;
import com.brarefen.im.data.messaging.messages.ManyExtraFileMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.messaging.messages.StickerMessage;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.Method;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkPacket;
import com.brarefen.im.ui.fragments.ChatFragment;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.phonebook.DevicesManager;
import com.brarefen.im.utils.phonebook.TransferredContact;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesProcessor {

    /**
     * Scratch list handed to HistoryProvider.performSync. It is cleared before and after each use
     * and only touched while its own monitor is held, so concurrent syncs cannot mix entries.
     */
    private static final ArrayList<MessageInfo> mSyncHelper = new ArrayList<>();
    /**
     * Local ids added by compileAndSend just before each request; an id stays here until
     * isJustSent reads it.
     */
    private static final Set<String> mJustSentMessages = new HashSet<>();

    /**
     * Returns true at most once per id, because the check also removes it; a second call for the
     * same id returns false.
     */
    public static boolean isJustSent(String lid) {
        synchronized (mJustSentMessages) {
            return mJustSentMessages.remove(lid);
        }
    }

    /**
     * Stores one message result in history, then updates the chat. A deleted range closes the
     * chat. A single deletion reloads it and recounts unread messages from sid 0. Other updates
     * swap in a rebuilt message for content types, or replace the local sid with the server sid;
     * then file downloads and, through a timed signal, listeners are told. With no chat loaded, a
     * chat is opened for a known contact unless a range was deleted; otherwise all chats are
     * cleared when the talker equals one of three fixed identifiers.
     */
    public static final void checkForRealtimeSync(String partner_id, MessageInfo info, boolean silent) {

        synchronized (mSyncHelper) {
            mSyncHelper.clear();
            HistoryManager.HistoryProvider history_provider = HistoryManager.getHistoryProvider(partner_id, "sync_process");

            if (LOG.isLogEnabled()) {
                LOG.DO("MessagesProcessor", "Realtime sync for '" + partner_id + "'");
            }

            mSyncHelper.add(info);

            history_provider.performSync(mSyncHelper, partner_id, silent, false);

            ChatManager.ChatPair pair = ChatManager.getChatFromId(partner_id);
            if (pair != null) {
                if (info.mMessageType == MessageInfo.TYPE_DELETE) {
                    if (info.mItIsDeletedRange) {
                        // Closing the pair
                        ChatManager.close(partner_id, true);
                    } else {
                        pair.reloadMessages();
                        pair.updateUnreadedFromReadSid(0, true);
                    }
                } else {
                    if (MessageInfo.itIsContentMessage(info.mMessageType)) {
                        pair.replaceMessageByUuid(infoToMessage(info));
                    } else {
                        pair.replaceMessageSidToServerSid(info.mUUID, info.mSID);
                    }
                    FilesProcessor.onDownloaderMessageSidReceived(info.mUUID, info.mSID);

                    Signals.sendSignalTimed(Signals.SIGNAL_SENT_SID_UPDATED, 250, partner_id);
                }
            } else {
                if (!info.mItIsDeletedRange && TalkContacts.hasContactWithJid(partner_id)) {
                    ChatManager.open(partner_id);
                } else if ("4talk.im".equals(info.mTalker) ||
                           "4talk.com".equals(info.mTalker) ||
                           "ommg.org".equals(info.mTalker)) {
                    ChatManager.clearChats();
                }
            }
            HistoryManager.closeHistoryProvider(history_provider, "sync_process", false);
            mSyncHelper.clear();
        }
    }

    /**
     * Stores a batch of history rows and returns performSync's result, or null when the batch
     * holds no non-null entries. When there is no more history, the sync still runs once with an
     * empty list.
     */
    public static final HistoryManager.HistoryProvider.SyncResult checkForSync(String partner_id,
                                                                               ArrayList<MessageInfo> info,
                                                                               boolean there_is_no_more_history,
                                                                               boolean eldest) {
        HistoryManager.HistoryProvider.SyncResult sync_result = null;

        synchronized (mSyncHelper) {
            mSyncHelper.clear();

            if (there_is_no_more_history) {
                if (LOG.isLogEnabled()) {
                    LOG.DO("MessagesProcessor", "Zero length for: " + partner_id);
                }

                HistoryManager.HistoryProvider history_provider = HistoryManager.getHistoryProvider(partner_id, "sync_process");
                sync_result = history_provider.performSync(mSyncHelper, partner_id, false, eldest);
                HistoryManager.closeHistoryProvider(history_provider, "sync_process", false);
            } else {
                long most_new_timestamp = 0;

                final int length = info.size();

                for (int i = 0; i < length; i++) {
                    MessageInfo info_ = info.get(i);

                    if (info_ != null) {
                        mSyncHelper.add(info_);
                        // Tracks the newest time only among rows whose UUID is empty. Example:
                        // rows at 100 with an empty UUID, 200 with a UUID and 150 with an empty
                        // UUID leave most_new_timestamp at 150.
                        if (info_.mUnixTime > most_new_timestamp) {
                            if (StringUtils.isEmpty(info_.mUUID)) { // Only for messages from server
                                most_new_timestamp = info_.mUnixTime;
                            }
                        }
                    }
                }

                if (LOG.isLogEnabled()) {
                    LOG.DO("MessagesProcessor", "Messages for sync: " + mSyncHelper.size() + "   for: " + partner_id);
                }

                if (mSyncHelper.size() > 0) {

                    HistoryManager.HistoryProvider history_provider = HistoryManager.getHistoryProvider(partner_id, "sync_process");
                    sync_result = history_provider.performSync(mSyncHelper, partner_id, false, eldest);

                    ChatManager.ChatPair pair = ChatManager.getChatFromId(partner_id);
                    if (pair != null) {
                        // A chat that ChatFragment does not report as open is simply reloaded. An
                        // open chat is reloaded only when the newest server row is not older than
                        // the eldest loaded message: eldest 120 with newest 150 reloads, eldest
                        // 180 does not. If either time is 0, the chat is only marked for reload.
                        if (!ChatFragment.checkChatIsOpened(partner_id)) {
                            pair.reloadMessages();
                        } else {
                            long eldest_timestamp = pair.getEldestMessageTimestampUTC();
                            if (eldest_timestamp != 0 && most_new_timestamp != 0) {
                                if (eldest_timestamp <= most_new_timestamp) {
                                    if (LOG.isLogEnabled()) {
                                        LOG.DO("MessagesProcessor", "Reloading messages");
                                    }
                                    pair.reloadMessages();
                                }
                            } else {
                                if (LOG.isLogEnabled()) {
                                    LOG.DO("MessagesProcessor", "Marking for reload");
                                }
                                pair.markAsNeededToReload();
                            }
                        }
                    }

                    HistoryManager.closeHistoryProvider(history_provider, "sync_process", false);
                }

                mSyncHelper.clear();
            }
        }

        return sync_result;
    }

    /**
     * Posts an incoming message only when the talker is a known room or contact, opening its chat
     * first; messages from anyone else are dropped.
     */
    public static final void proceedMessage(MessageInfo message_info) {

        boolean go_ahead = false;
        if (JID.itIsConference(message_info.mTalker)) {
            go_ahead = Rooms.hasRoomWithJid(message_info.mTalker);
        } else {
            go_ahead = TalkContacts.hasContactWithJid(message_info.mTalker);
        }

        if (go_ahead) {
            ChatManager.open(message_info.mTalker);

            ChatManager.postMessage(infoToMessage(message_info));
        }
    }

    /**
     * The order of the checks decides the class: sticker, file count (one or more than one),
     * location, voice, video, contact, the friend-joined type, then plain text. So a text in which
     * two files are detected becomes ManyExtraFileMessage even if a later check would also match.
     */
    public static Message infoToMessage(MessageInfo message_info)
    {
        Message message;

        if (FilesProcessor.detectStickerInMessage(message_info.mText)) {
            message = new StickerMessage(message_info);
        } else {
            int files_detected = FilesProcessor.detectFilesCountInMessage(message_info.mText);
            if (files_detected == 1) {
                message = new OneExtraFileMessage(message_info);
            } else if (files_detected > 1) {
                message = new ManyExtraFileMessage(message_info);
            } else if (MapMessage.itIsLocationMessage(message_info.mText)) {
                message = new MapMessage(message_info);
            } else if (FilesProcessor.detectVoiceMessage(message_info.mText)) {
                message = new ExtraVoiceMessage(message_info);
            } else if (FilesProcessor.detectVideoMessage(message_info.mText)) {
                message = new ExtraVideoMessage(message_info);
            } else if (ContactMessage.detectContactMessage(message_info.mText)) {
                message = new ContactMessage(message_info);
                // Contact cards refresh the shared contact's avatar thumbnail as soon as they are
                // built.
                reloadContactAvatarIfContactMessage(message);
            } else {
                if (message_info.mMessageType == MessageInfo.TYPE_FRIEND_JOINED) {
                    message = new FriendJoinedMessage(message_info);
                } else {
                    message = new TextMessage(message_info);
                }
            }
        }

        return message;
    }

    /**
     * Like the other send methods, this is static synchronized, so sends hold the class lock and
     * are queued in call order. A non-empty custom_uuid replaces the generated UUID before
     * queueing, so the server response and queue removal use that id. The sticker is always posted
     * to its chat.
     */
    public static synchronized void sendStickerMessage(String partner_id, int gallery_id, int sticker_id, String custom_uuid) {

        StickerMessage message = new StickerMessage(partner_id, ProfileDataManager.getJID(), gallery_id, sticker_id, 2);

        if (!StringUtils.isEmpty(custom_uuid)) {
            message.injectUUID(custom_uuid);
        }

        MessagesOfflineQueue.sendOrPut(message);

        if (LOG.isLogEnabled()) {
            LOG.DO("MessagesProcessor", "Posting sticker message with hash: " + message.hashCode());
        }

        ChatManager.open(partner_id);
        ChatManager.postMessage(message);
    }

    public static final synchronized TextMessage sendTextMessage(String partner_id, String text, boolean post, String custom_uuid) {

        TextMessage message = new TextMessage(partner_id, ProfileDataManager.getJID(), text, 2);

        if (!StringUtils.isEmpty(custom_uuid)) {
            message.injectUUID(custom_uuid);
        }

        MessagesOfflineQueue.sendOrPut(message);

        // With post false, the message is queued and possibly sent but not shown in the chat; it
        // is still returned.
        if (post) {
            if (LOG.isLogEnabled()) {
                LOG.DO("MessagesProcessor", "Posting message with hash: " + message.hashCode());
            }

            ChatManager.open(partner_id);
            ChatManager.postMessage(message);
        }

        return message;
    }

    public static void reloadContactAvatarIfContactMessage(Message message) {
        if (message instanceof ContactMessage) {
            ContactMessage contact_message = (ContactMessage) message;
            String avatar_url = contact_message.getContact().mAvatarUrl;
            if (!StringUtils.isEmpty(avatar_url)) {
                ThumbnailsCache.reloadThumbnail(new ThumbnailSource(avatar_url, ThumbnailSource.TYPE_URL));

                if (LOG.isLogEnabled()) {
                    LOG.DO("MessagesProcessor", "Realoading ContactMessage (from realtime) avatar for " + contact_message.getPartnerId());
                }
            }
        }
    }

    /**
     * Takes the JSON between the first ']' and '[/extra]'; for '[extra
     * type="contact"]{...}[/extra]' that is '{...}'. Any parse or lookup failure is printed and
     * ignored, so a malformed text only skips the avatar refresh.
     */
    public static void reloadContactAvatarIfContactMessage(MessageInfo message) {
        if (message.mMessageType == MessageInfo.TYPE_EXTRA_CONTACT) {
            try {
                String text = message.mText;
                String json = text.substring(text.indexOf("]") + 1, text.indexOf("[/extra]"));

                TransferredContact contact = new TransferredContact(new JSONObject(json));
                String avatar_url = contact.mAvatarUrl;
                if (!StringUtils.isEmpty(avatar_url)) {
                    ThumbnailsCache.reloadThumbnail(new ThumbnailSource(avatar_url, ThumbnailSource.TYPE_URL));

                    if (LOG.isLogEnabled()) {
                        LOG.DO("MessagesProcessor", "Realoading ContactMessage (from HTTPS) avatar for " + message.mTalker);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * A content message still being forwarded is not queued here, only posted when post is true;
     * every other message goes through sendOrPut.
     */
    public static final synchronized void sendMessage(String partner_id, Message message, boolean post) {

        if (message instanceof ContentMessage) {
            ContentMessage cmessage = (ContentMessage)message;
            if (!cmessage.isInForwarding()) {
                MessagesOfflineQueue.sendOrPut(message);
            }
        } else {
            MessagesOfflineQueue.sendOrPut(message);
        }

        if (post) {
            ChatManager.open(partner_id);
            ChatManager.postMessage(message);
        }
    }

    public static final synchronized MapMessage sendMapMessage(String partner_id, double latitude, double longitude, String object_name, String address) {
        // Coordinates are written as JSON strings. The len attribute holds the JSON length in
        // chars. Example: latitude 1.5, longitude 2.5 and no name or address give
        // {"lat":"1.5","long":"2.5"}, so len is 26.
        StringBuilder json = new StringBuilder("{\"lat\":\"" + latitude + "\",\"long\":\"" + longitude + "\"");

        if (!StringUtils.isEmpty(object_name)) {
            json.append(",\"name\":\"").append(StringUtils.escapeForJSON(object_name)).append("\"");
        }

        if (!StringUtils.isEmpty(address)) {
            json.append(",\"address\":\"").append(StringUtils.escapeForJSON(address)).append("\"");
        }

        json.append("}");

        String extra = "[extra ver=\"1\" type=\"location\" len=\"" + json.length() + "\"]" + json + "[/extra]";

        MapMessage message = new MapMessage(partner_id, ProfileDataManager.getJID(), extra, 2);

        MessagesOfflineQueue.sendOrPut(message);

        ChatManager.open(partner_id);
        ChatManager.postMessage(message);

        return message;
    }

    protected static final void compileAndSend(Message message) {

        // Texts with the temporary prefix are still sent; this check only logs the call stack.
        if (message.getText().startsWith("[temp]{")) {
            if (LOG.isLogEnabled()) {
                LOG.DO("MessagesProcessor", "Temporary message has been sent");
            }

            if (LOG.isLogEnabled()) {
                LOG.DO("MessagesProcessor", ThreadUtils.getStack());
            }
        }

        // Recorded before the request is built and kept even if building or sending throws; only
        // isJustSent removes it.
        synchronized (mJustSentMessages) {
            mJustSentMessages.add(message.getUUID());
        }

        final String partner_id = message.getPartnerId();

        try {

            Method method = new Method(Addresses.getMethodSendMessage());

            JSONArray messages = new JSONArray();
            JSONObject message_arg = new JSONObject();

            message_arg.put("localId", message.getUUID());
            message_arg.put("to", message.getPartnerId());

            // Stickers send only their sticker id; every other type sends its text as body.
            if (message.getMessageType() == MessageInfo.TYPE_STICKER) {
                message_arg.put("sticker_id", ((StickerMessage)message).getStickerId());
            } else {
                message_arg.put("body", message.getText());
            }

            messages.put(message_arg);

            method.putArgument("messages", messages);
            method.putArgument("deviceType", DevicesManager.buildDeviceId());

            method.execute(new Method.Callback() {

                @Override
                public void onResult(TalkPacket packet) {
                    // On an error packet, the message stays in the offline queue for a later
                    // resend.
                    if (!packet.itIsOk()) {
                        if (LOG.isLogEnabled()) {
                            LOG.DO("MessagesProcessor", "Error happened when sending message in onResult: " + packet.getErrorText());
                        }
                    } else {
                        try {
                            // Reads sid, utc and localId from the first response element. The
                            // queue entry is removed by the server's localId. Then a
                            // sent-direction info is built so checkForRealtimeSync can store the
                            // server sid and time and update the chat. A parse failure leaves the
                            // message queued.
                            JSONObject response = packet.getDataAsArray().getJSONObject(0);

                            long sid = Long.parseLong(response.getString("sid"));
                            long stime = Long.parseLong(response.getString("utc"));
                            String uuid = response.getString("localId");

                            MessagesOfflineQueue.removeMessagesForPartner(partner_id, uuid);
                            ContentForwardingQueue.removeTask(partner_id, uuid);

                            MessageInfo info = new MessageInfo();

                            info.mMessageType = message.getMessageType();
                            info.mUUID = uuid;
                            info.mUnixTime = stime;
                            info.mDirection = 2;
                            info.mTalker = partner_id;
                            info.mText = message.getText();
                            info.mSID = sid;

                            message.injectSid(info.mSID);

                            MessagesProcessor.checkForRealtimeSync(partner_id, info, true);
                        } catch (Throwable t) {
                            if (LOG.isLogEnabled()) {
                                LOG.DO("MessagesProcessor", "Error happened when parsing message send response", t);
                            }
                        }
                    }
                }

            });

        } catch (Throwable t) {
            if (LOG.isLogEnabled()) {
                LOG.DO("MessagesProcessor", "Error happened when sending message", t);
            }
        }
    }

    /**
     * Stores the partner's delivered sid, then signals listeners to refresh.
     */
    public static void proceedNewDeliveredSid(String partner_id, long sid) {
        SidManager.saveDeliveredSid(partner_id, sid);
        Signals.sendSignal(Signals.SIGNAL_DELIVERED_SID_UPDATED, partner_id);
    }

    /**
     * Stores the partner's remote read sid and read time, then signals listeners.
     */
    public static void proceedMyMessagesReaded(String partner_id, long sid, long ts) {
        SidManager.saveRemoteReadSid(partner_id, sid);
        SidManager.saveRemoteReadTimeUTC(partner_id, ts);
        Signals.sendSignal(Signals.SIGNAL_REMOTE_READ_SID_UPDATED, partner_id);
    }

    /**
     * Recounts the partner's unread messages from a read sid received by sync.
     */
    public static void proceedNewSyncReadSid(String partner_id, long sid) {
        ChatManager.updateUnreadedCoundFromReadSid(partner_id, sid, false);
    }


}

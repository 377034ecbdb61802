/*
 * Keeps a per-partner list of outgoing messages that the server has not yet acknowledged, and
 * resends them once sending is possible. sendOrPut always queues a message before it tries to send
 * it. The entry stays until compileAndSend's response callback calls removeMessagesForPartner with
 * the returned local id. pullOutRosterMessages and handleRoomConnected first merge sid-less chat
 * messages into the queues, then pass queued messages for direct chats or for one room to
 * proceedMessageFromQueue. All access to the shared map locks the map itself.
 */
package com.brarefen.im.data.messaging;

import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.utils.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesOfflineQueue {
    private static final String TAG = "MessagesOfflineQueue";

    /**
     * Maps a partner id to its pending messages in the order they were added. Every access holds
     * this map's monitor, which is reentrant, so helpers such as getQueue can lock it again from
     * inside another locked method.
     */
    private static final Map<String, ArrayList<Message>> mQueues = new HashMap<>();

    public static void clear() {
        synchronized (mQueues) {
            mQueues.clear();
        }
    }

    /**
     * Merges the chat's messages that have no server sid into the partner's queue, skipping UUIDs
     * already queued, so messages shown in a chat but not acknowledged get resent.
     */
    protected static void fillFromChat(ChatManager.ChatPair pair) {
        String partner_id = pair.getPartnerId();
        synchronized (mQueues) {
            ArrayList<Message> queue = getQueue(partner_id);

            fillWithoutDublicates(queue, pair.getMessagesWithoutSids());
        }
    }

    /**
     * Compares by UUID only, against the queue as it grows, so two new messages with the same UUID
     * also collapse to one. Example: queue [a, b] with new [b, c, c] becomes [a, b, c].
     */
    protected static void fillWithoutDublicates(ArrayList<Message> queue, ArrayList<Message> new_messages) {
        boolean found;

        BREAK1:
        for (Message new_message : new_messages) {
            found = false;
            for (Message old_message : queue) {
                if (new_message.getUUID().equals(old_message.getUUID())) {
                    found = true;
                    continue BREAK1;
                }
            }
            if (!found) {
                queue.add(new_message);
            }
        }
    }

    /**
     * The message is queued before any send attempt, so if the send is skipped or no response
     * arrives it stays for the next resend pass. Room messages are sent at once only when the room
     * is connected and direct sending is enabled; direct-chat messages need only the latter.
     */
    public static void sendOrPut(Message message) {
        String partner_id = message.getPartnerId();
        put(partner_id, message);

        if (JID.itIsConference(partner_id)) {
            if (Rooms.isConnected(partner_id)) {
                if (TalkProto.mCanSendMessagesDirectly) {
                    MessagesProcessor.compileAndSend(message);
                }
            }
        } else {
            if (TalkProto.mCanSendMessagesDirectly) {
                MessagesProcessor.compileAndSend(message);
            }
        }
    }

    /**
     * Drops every pending message for the partner. It deletes their stored rows by sid, empties
     * the queue, reloads the chat and unregisters file transfers keyed by the same sids. For a
     * partner without a queue, an empty one is created first.
     */
    public static void removeQueue(String partner_id) {
        synchronized (mQueues) {
            ArrayList<Message> queue = getQueue(partner_id);

            ArrayList<Long> sids = new ArrayList<>();
            for (Message message : queue) {
                sids.add(message.getSid());
            }

            Long[] sids_array = sids.toArray(new Long[0]);

            HistoryManager.HistoryProvider history_provider = HistoryManager.getHistoryProvider(partner_id, "removing_offline_queue");
            history_provider.removeFromDatabase(sids_array);
            HistoryManager.closeHistoryProvider(history_provider, "removing_offline_queue", false);

            queue.clear();

            ChatManager.ChatPair pair = ChatManager.getChatFromId(partner_id);
            if (pair != null) {
                pair.reloadMessages();
            } else {
                LOG.DO(TAG, "Chat pair not found for " + partner_id);
            }

            FilesProcessor.unregisterTransfers((Object[]) sids_array);
        }
    }

    public static void removeMessagesForPartner(String partner_id, String ... local_ids) {
        synchronized (mQueues) {
            ArrayList<Message> queue = getQueue(partner_id);

            int i = 0;

            // Removes in place while scanning. After a removal, i is stepped back so the increment
            // revisits the same index. Example: [a, b, c] with ids {b}: at i=1 b is removed, i
            // goes to 0 then 1, and c, now at index 1, is still checked.
            while (i < queue.size()) {
                Message message = queue.get(i);

                boolean need_remove = false;
                for (String local_id : local_ids) {
                    if (local_id.equals(message.getUUID())) {
                        need_remove = true;
                        break;
                    }
                }

                if (need_remove) {
                    queue.remove(i);
                    i--;

                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Message with sid '" + message.getUUID() + "' removed from buffer");
                    }
                }
                i++;
            }
        }
    }

    /**
     * Handles direct chats only; rooms are resent per room in handleRoomConnected. A failure while
     * merging one chat is logged and the loop goes on.
     */
    public static void pullOutRosterMessages() {
        synchronized (mQueues) {
            List<ChatManager.ChatPair> chats = ChatManager.getAllChats();
            for (ChatManager.ChatPair pair : chats) {
                if (!JID.itIsConference(pair.getPartnerId())) {
                    try {
                        fillFromChat(pair);
                    } catch (Throwable t) {
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "handleMainProtoHistoryReceived fill error", t);
                        }
                    }
                }
            }

            // Resends in map order, and in queue order within a partner; entries stay queued until
            // their send responses remove them.
            for (Map.Entry<String, ArrayList<Message>> entry: mQueues.entrySet()) {
                String partner_id = entry.getKey();
                if (!JID.itIsConference(partner_id)) {
                    ArrayList<Message> queue = entry.getValue();
                    if (queue != null) {
                        for (Message message: queue) {
                            proceedMessageFromQueue(partner_id, message);
                        }
                    }
                }
            }
        }
    }

    public static void handleRoomConnected(String partner_id) {
        synchronized (mQueues) {
            ChatManager.ChatPair pair = ChatManager.getChatFromId(partner_id);
            if (pair != null) {
                try {
                    fillFromChat(pair);
                } catch (Throwable t) {
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "handleRoomConnected [" + partner_id + "] fill error", t);
                    }
                }

                // Reads the map directly rather than through getQueue, so no empty queue is
                // created here.
                ArrayList<Message> queue = mQueues.get(partner_id);
                if (queue != null) {
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Processing queue for [" + partner_id + "] with " + queue.size() + " items");
                    }
                    for (Message message : queue) {
                        proceedMessageFromQueue(partner_id, message);
                    }
                }
            }
        }
    }

    /**
     * Content messages with an uploader attached are skipped. Forwarded ones fetch their aliases
     * instead of being sent, and only those marked not temporary are sent. Every other type is
     * sent as is.
     */
    private static void proceedMessageFromQueue(String partner_id, Message message) {
        if (message instanceof ContentMessage) {
            ContentMessage cmessage = (ContentMessage)message;
            if (!cmessage.hasUploader()) {
                if (cmessage.isInForwarding()) {
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Getting aliases:\n" + message.generateInfo());
                    }
                    cmessage.getAliases();
                } else if (cmessage.isNotTemp()) {
                    MessagesProcessor.compileAndSend(message);

                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Sending buffered message:\n" + message.generateInfo());
                    }
                }
            }
        } else {
            MessagesProcessor.compileAndSend(message);

            if (LOG.isLogEnabled()) {
                LOG.DO(TAG, "Sending buffered message:\n" + message.generateInfo());
            }
        }
    }

    /**
     * Returns the partner's live list, creating and registering an empty one on first use, so
     * callers mutate the stored queue directly.
     */
    private static ArrayList<Message> getQueue(String partner_id) {
        synchronized (mQueues) {
            ArrayList<Message> queue = mQueues.get(partner_id);
            if (queue == null) {
                queue = new ArrayList<>();
                mQueues.put(partner_id, queue);
            }

            return queue;
        }
    }

    private static void put(String partner_id, Message message) {
        synchronized (mQueues) {
            ArrayList<Message> queue = getQueue(partner_id);
            queue.add(message);
            if (LOG.isLogEnabled()) {
                LOG.DO(TAG, "Message added to buffer:\n" + message.generateInfo());
            }
        }
    }
}

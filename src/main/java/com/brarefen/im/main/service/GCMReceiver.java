/*
 * Handles incoming cloud-messaging broadcasts once profile data exists and the app version is not
 * locked. A broadcast carrying a registration id is handed to GCM as a token. A data message has
 * its JSON "message" extra parsed and routed by its "name" field to chat, room, device,
 * friend-request, contact and read-state handlers. Pushes are acted on only while the long-poll
 * connection is neither connected nor connecting. Errors while parsing or handling a push are
 * caught and logged, so the receiver itself does not throw for them.
 */
package com.brarefen.im.main.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.utils.FriendsRequestsTool;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.gcm.GCM;
import com.brarefen.im.utils.phonebook.DevicesManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver
{
    private static PowerManager.WakeLock mJoinedWakeLock;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // When profile data is missing or the version is locked, the broadcast is only logged, and
        // the result code is left untouched.
        if (!ProfileDataManager.isProfileDataPresent())
        {
            if (LOG.isLogEnabled())
                LOG.DO("GCMReceiver", "Profile data is not present");
        }
        else if (VersionChecker.isAppVersionLocked())
        {
            if (LOG.isLogEnabled())
                LOG.DO("GCMReceiver", "App version is locked");
        }
        else
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            final Bundle extras = intent.getExtras();
            final String message_type = gcm.getMessageType(intent);

            // A registration_id extra takes precedence over any message content, and this branch
            // does not set the result code.
            final String registration_id = extras.getString("registration_id");
            if (!StringUtils.isEmpty(registration_id))
            {
                GCM.setTokenIfNotPresent(registration_id);
                if (LOG.isLogEnabled())
                    LOG.DO("TalkApplication", "***: registration id received");
            }
            else
            {
                // Only broadcasts with extras whose message type is a regular message are parsed;
                // other types fall through to the result code below without further work.
                if (!extras.isEmpty() && (!StringUtils.isEmpty(message_type) && message_type.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)))
                {
                    final String json = extras.getString("message");
                    if (LOG.isLogEnabled())
                        LOG.DO("TalkApplication", "***: gcm message received: " + json);

                    JSONObject push;
                    try
                    {
                        // Push content is handled only when no live long-poll connection exists or
                        // is being opened; otherwise the push is logged and dropped.
                        if (!LongPollConnection.isConnected() && !LongPollConnection.isConnecting())
                        {
                            push = new JSONObject(json);
                            GCMReceiver.proceedPushMessage(push);
                        }
                        else
                        {
                            if (LOG.isLogEnabled())
                                LOG.DO("TalkApplication", "***: Skipping push message because long poll already connected");
                        }
                    }
                    catch (final Throwable e1)
                    {
                        if (LOG.isLogEnabled())
                            LOG.DO("TalkApplication", "Error while parsing push", e1);
                    }
                }
                // Reached for every non-registration broadcast that passed the guards, whether or
                // not its content was processed.
                setResultCode(Activity.RESULT_OK);
            }
        }
    }

    /**
     * Routes one parsed push by its "name" value; a name not matched by any branch is ignored
     * without logging.
     */
    private static void proceedPushMessage(JSONObject message)
    {
        String from = message.optString("from");
        String to = message.optString("to");
        
        // The check is substring containment, so "to" passes as long as it includes this account's
        // JID somewhere.
        if (!to.contains(ProfileDataManager.getJID()))
        {
            if (LOG.isLogEnabled())
                LOG.DO("TalkApplication", "Message cannot be processed. It is not for this account.");
            return;
        }
        
        String name = message.optString("name");

        if (name.equals("msg"))
        {
            // A "with" key marks a sync message, which bypasses the missing-chat shortcut below.
            boolean sync = message.has("with");

            if (!sync)
            {
                // With no chat for the sender, only a generic unread notification is raised, using
                // one variant for conferences and another for one-to-one chats. The message itself
                // is not parsed or stored.
                if (ChatManager.getChatFromId(from) == null)
                {
                    if (JID.itIsConference(from))
                    {
                        NotificationsManager.showSimpleUnreadedMessage(true);
                        NotifyManager.doNotify(3, true, "push_without_muc");
                    }
                    else
                    {
                        NotificationsManager.showSimpleUnreadedMessage(false);
                        NotifyManager.doNotify(0, true, "push_without_chat");
                    }
                    return;
                }
            }

            // Conference messages also need a known room that is set to autojoin and not kicked;
            // otherwise they are logged and dropped.
            if (JID.itIsConference(from))
            {
                Rooms.Room room = Rooms.getRoom(from);
                if (room == null)
                {
                    if (LOG.isLogEnabled())
                        LOG.DO("TalkApplication", "Message cannot be processed. Target MUC not present: '" + from + "'");
                    return;
                }
                if (!room.isAutojoin() || room.isKicked())
                {
                    if (LOG.isLogEnabled())
                        LOG.DO("TalkApplication", "Message cannot be processed. Target MUC in abnormal state: '" + from + "'");
                    return;
                }
            }

            // The connection state is checked again here, so a push is not processed once long
            // poll has connected.
            if (!StringUtils.isEmpty(from) && !LongPollConnection.isConnected())
            {
                // The static mute flag is overwritten by every message push that reaches this
                // point: it becomes true if the "mute" key exists, whatever its value.
                NotifyManager.mMute = message.has("mute");

                // This parse sits outside the inner try, so a bad sid is caught and logged by
                // onReceive instead.
                long message_sid = Long.parseLong(message.optString("sid"));
                message.optString("text");

                try
                {
                    MessageInfo info = MessageInfo.parsePushTextMessage(message);
                    if (info == null) throw new RuntimeException("Cannot parse push message to a typed message"); //$NON-NLS-1$

                    // Duplicates are dropped by sid: if the stored sid for the talker is 120, a
                    // push with sid 120 is skipped and one with sid 121 is processed.
                    if (SidManager.getSid(info.mTalker) >= message_sid)
                    {
                        if (LOG.isLogEnabled())
                            LOG.DO("TalkApplication", "Message cannot be processed. Message with sid " + message_sid + " already exist in " + info.mTalker);
                    }
                    else
                    {
                        MessagesProcessor.proceedMessage(info);
                    }
                }
                catch (Throwable t)
                {
                    if (LOG.isLogEnabled())
                        LOG.DO("GCMReceiver", "Cannot process push message", t);
                }
            }
        }
        else if (name.equals("deleted"))
        {
            // Deletions are parsed and passed to the realtime sync check with its flag set to
            // false.
            MessageInfo info = MessageInfo.parsePushDeleteMessage(message);
            MessagesProcessor.checkForRealtimeSync(from, info, false);
        }
        else if (name.equals("pb_added"))
        {
            String dev_name = message.optString("dev_name");
            String dev_id = message.optString("dev_id");
            // An activation signal is sent only for a device id not already known locally.
            DevicesManager.Device device = DevicesManager.getDevice(dev_id);
            if (device == null)
            {
                Signals.sendSignal(Signals.SIGNAL_DEVICE_ACTIVATED, dev_id, dev_name);
            }
        }
        else if (name.equals("pb_removed"))
        {
            String dev_name = message.optString("dev_name");
            String dev_id = message.optString("dev_id");
            // With devices on record, the deactivation signal fires only if removeDevice reports a
            // change. With none recorded, it fires unconditionally.
            if (DevicesManager.getDevicesCount() > 0)
            {
                boolean changed = DevicesManager.removeDevice(dev_id);
                if (changed)
                {
                    Signals.sendSignal(Signals.SIGNAL_DEVICE_DEACTIVATED, dev_id, dev_name);
                }
            }
            else
            {
                Signals.sendSignal(Signals.SIGNAL_DEVICE_DEACTIVATED, dev_id, dev_name);
            }
        }

        //1-1 message was readed by partner
        else if (name.equals("markread"))
        {
            // "since" is the read sid reported by the partner, and it passes through
            // proceedMarkReadSid and proceedNewSyncReadSid to ChatManager.
            long since_id = Long.parseLong(message.optString("since"));

            proceedMarkReadSid(from, since_id);
        }

        //New friend request
        else if (name.equals("invite"))
        {
            try
            {
                // The display name is built from the first and last name fields. Any failure here
                // is logged and stops only this request's notification.
                String name1 = NameFormatter.getForDisplayString(message.optString("firstName"), message.optString("lastName"));
                FriendsRequestsTool.computeNotify(from, name1);
            }
            catch (Throwable t)
            {
                if (LOG.isLogEnabled())
                    LOG.DO("GCM", "Unable to process incoming friend request", t);
            }
        }
        else if (name.equals("joined"))
        {
            try
            {
                // This uses two independent try blocks, so a failed contact update still lets the
                // joined message be parsed and processed.
                TalkContacts.proceedInviteAffFromPush(message);
            }
            catch (Throwable e)
            {
                if (LOG.isLogEnabled())
                    LOG.DO("GCMReceiver", "Cannot process push joined message", e);
            }

            try
            {
                MessageInfo info = MessageInfo.parsePushJoinedRealtimeMessage(message);
                if (info == null) throw new RuntimeException("Cannot parse push message to a typed message"); //$NON-NLS-1$

                MessagesProcessor.proceedMessage(info);
            }
            catch (Throwable e)
            {
                if (LOG.isLogEnabled())
                    LOG.DO("GCMReceiver", "Cannot process push joined message", e);
            }
        }
    }

    /**
     * Delegates unchanged to proceedNewSyncReadSid, so both entry points share one read-sid path.
     */
    private static void proceedMarkReadSid(String partner_id, long sid)
    {
        proceedNewSyncReadSid(partner_id, sid);
    }

    private static void proceedNewSyncReadSid(String partner_id, long sid)
    {
        ChatManager.updateUnreadedCoundFromReadSid(partner_id, sid, false);
    }

    @SuppressWarnings("unused")
    private static void proceedMyMessagesReaded(String partner_id, long sid)
    {
        // The unread notification is removed once the read sid reaches the stored push sid. For
        // example, a push sid of 50 is cleared by sid 50 or 51 but not by 49.
        long push_sid = HistoryManager.getPushSid(partner_id);

        if (sid >= push_sid) NotificationsManager.removeUnreadedMessage(partner_id);
    }
}

/*
 * Rebuilds a concrete Message from a history container. It decodes the direction and
 * temporary-push flags, picks the subclass by the stored message type, then copies the UUID, sid
 * and parsed device info into it. Types it does not recognise become an empty text message marked
 * as unsupported.
 */
package com.brarefen.im.data.messaging.messages;

import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.utils.FlagUtils;
import com.brarefen.im.utils.phonebook.DevicesManager;

public class MessagesInflater {

	/**
	 * Synchronized on the class, so only one container is inflated at a time across threads.
	 */
	public static final synchronized Message inflate(HistoryManager.HistoryProvider.MessageContainer message_container) {
		Message message;
		
		long message_type=message_container.mMessageType, time_utc=message_container.mTimestampUTC;
		// The incoming flag is checked first, so a container with both direction flags set
		// inflates as incoming. With neither flag set, the direction stays unspecified.
		int message_direction=MessageInfo.DIRECTION_UNSPECIFIED;
		if(FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_DIRECTION_IN)){
			message_direction=MessageInfo.DIRECTION_IN;
		}
		else if(FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_DIRECTION_OUT)){
			message_direction=MessageInfo.DIRECTION_OUT;
		}
		boolean temporary_push=FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_PUSH_TEMPORARY);

		// Both plain and group chat entries become a TextMessage. The group member id travels in
		// mInMucPhone.
		if (message_type == MessageInfo.TYPE_NORMAL || message_type == MessageInfo.TYPE_MUC) {
			TextMessage msg = new TextMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_direction);
			msg.mUUID = message_container.mUUID;
			msg.mSid=message_container.mMessageSid;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_OUT_FILE) {
			// The outgoing file, voice and video branches pass the sid and UUID to the constructor
			// and do not pass the decoded direction.
			OutFileMessage msg = new OutFileMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_container.mMessageSid, message_container.mUUID);
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_ONE_EXTRA_FILE) {
			// The forwarding flag is read from the same flags word and passed to the constructor,
			// while the UUID is assigned after construction.
			OneExtraFileMessage msg = new OneExtraFileMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_container.mMessageSid, message_direction, FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_IN_FORWARDING));
			msg.mUUID = message_container.mUUID;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_MANY_EXTRA_FILES) {
			// In this branch mUUID is assigned from the container after construction. Flag 4 goes to
			// mInForwarding instead of the constructor.
			ManyExtraFileMessage msg = new ManyExtraFileMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_direction, message_container.mMessageSid);
			msg.mUUID = message_container.mUUID;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mInForwarding = FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_IN_FORWARDING);
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_MAP) {
			MapMessage msg = new MapMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_direction);
			msg.mUUID = message_container.mUUID;
			msg.mSid=message_container.mMessageSid;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_EXTRA_VOICE) {
			ExtraVoiceMessage msg = new ExtraVoiceMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_container.mMessageSid, message_direction, FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_IN_FORWARDING));
			msg.mUUID = message_container.mUUID;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mInForwarding = FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_IN_FORWARDING);
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_OUT_VOICE) {
			OutVoiceMessage msg= new OutVoiceMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_container.mMessageSid, message_container.mUUID);
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_OUT_VIDEO) {
			OutVideoMessage msg= new OutVideoMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_container.mMessageSid, message_container.mUUID);
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_EXTRA_VIDEO) {
			ExtraVideoMessage msg = new ExtraVideoMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_container.mMessageSid, message_direction, FlagUtils.checkFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_IN_FORWARDING));
			msg.mUUID = message_container.mUUID;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message=msg;
		} else if(message_type == MessageInfo.TYPE_EXTRA_CONTACT) {
			ContactMessage msg = new ContactMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_direction);
			msg.mUUID = message_container.mUUID;
			msg.mSid = message_container.mMessageSid;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message = msg;
		} else if(message_type == MessageInfo.TYPE_FRIEND_JOINED) {
			// The friend-joined entry takes only the partner id and time. The container text and
			// group member id are not used.
			FriendJoinedMessage msg = new FriendJoinedMessage(message_container.mPartnerId, time_utc);
			msg.mUUID = message_container.mUUID;
			msg.mSid = message_container.mMessageSid;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message = msg;
		}  else if(message_type == MessageInfo.TYPE_STICKER) {
			StickerMessage msg = new StickerMessage(message_container.mPartnerId, message_container.mInMucPhone, message_container.mMessageText, time_utc, message_direction);
			msg.mUUID = message_container.mUUID;
			msg.mSid = message_container.mMessageSid;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.mTemporaryPush=temporary_push;
			message = msg;
		} else {
			// Fallback for any unknown type. The stored text is replaced with an empty string and
			// the message is flagged through setAsUnsupported.
			TextMessage msg=new TextMessage(message_container.mPartnerId, message_container.mInMucPhone, "", time_utc, message_direction);
			msg.mUUID = message_container.mUUID;
			msg.mSid=message_container.mMessageSid;
			msg.setDeviceInfo(DevicesManager.parseDeviceString(message_container.mDeviceInfo));
			msg.setAsUnsupported();
			msg.mTemporaryPush=temporary_push;
			message=msg;
		}

		return message;
	}
}

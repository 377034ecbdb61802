/*
 * Builds short preview texts of a chat's latest message: one for the chat list, and two for
 * notifications. Every builder first asks BBMessageFilter whether the text parses as an extra
 * message. If it does, a fixed hint string is picked by testing message kinds in a set order. If
 * it does not, the text is passed through the user name filter and clearText. A prefix is then
 * inserted in front: the sender's first name in conferences, or the "me" string for own messages.
 * Only the chat list version adds a coloured prefix, a micro icon, smileys and a 250 character
 * cap.
 */
package com.brarefen.im.data.messaging;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.BBTools.BBMessageFilter;
import com.brarefen.im.utils.BBTools.UserNameMessageFilter;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.smileys.SmileysManager;

/**
 * Holds no state; all methods are static and may be called in any order.
 */
public class ChatListPreviewBuilder {
	public static CharSequence buildChatPreview(ChatManager.ChatPair.ChatMetaInfo info) {
		
		String text = info.getText();

		// Counted once before branching, because both the single file and the multiple files
		// branches read it.
		int files_detected = FilesProcessor.detectFilesCountInMessage(text);
		
		// Stays empty when the text parses as an extra message but matches no kind below, so such
		// a preview shows at most the prefix.
		CharSequence result = "";
		
		if (BBMessageFilter.possibleToParseEXTRA(text)) {
			
			// The first matching test wins. Text passing both the sticker and image checks shows
			// the sticker hint, and a video with one detected file shows the file hint, since
			// video and voice are tested after the file count.
			if (FilesProcessor.detectStickerInMessage(text)) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_sticker,
						R.string.ft_transfering_sticker_hint  );

			} else if (FilesProcessor.detectTempTransferMessage(text)) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_file,
						R.string.ft_transfering_sending_content  );
				
			} else if (FilesProcessor.detectImageMessage(text)) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_image,
						R.string.ft_transfering_image_hint  );
			} else if (files_detected == 1) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_file,
						R.string.ft_transfering_file_hint  );
			} else if (files_detected > 1) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_file,
						R.string.ft_transfering_files_hint  );
			} else if (FilesProcessor.detectVideoMessage(text)) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_video,
						R.string.ft_transfering_video_hint  );
			} else if (FilesProcessor.detectVoiceMessage(text)) {

				result = insertMicroPic(
						R.drawable.ft_ic_micro_voice,
						R.string.ft_transfering_voice_hint  );
			} else if (ContactMessage.detectContactMessage(text)) {
				
				result = insertMicroPic(
						R.drawable.ft_ic_micro_contact,
						R.string.ft_transfering_contact_hint  );
			} else if (MapMessage.itIsLocationMessage(text)) {
				
				result = insertMicroPic(
						R.drawable.ft_ic_micro_map,
						R.string.ft_transfering_map_hint  );
			}
			
		} else {
			
			// Plain text path: user names are filtered, then markup is cleared, then smileys
			// become image spans sized by intByDensity(17).
			result = BBMessageFilter.clearText(UserNameMessageFilter.staticFilter(text).toString());
			
			result = SmileysManager.detectSmileys(result, true, FastResources.intByDensity(17));
		}
		
		//TODO: оптимизировать как следует, и может даже надобность в таком одтображении из самого списка чатов убрать
		int direction = info.getDirection();
		
		// 0 - направление неизвестно, 1 - входящее, 2 - исходящее
		if(info.getDirection() != 0){
			// Reuses an existing builder or wraps the text in a new one, so that insert and
			// setSpan below can change it in place.
			if (result instanceof SpannableStringBuilder) {
				result  = (SpannableStringBuilder)result;
			} else {
				result = new SpannableStringBuilder(result);
			}
			if(direction == 1){
				// Incoming messages get a prefix only in conferences; a one-to-one incoming
				// preview is left as it is.
				if(JID.itIsConference(info.getPartnerId())){
					// The prefix is the author's first name plus ": ", coloured from index 0 to
					// its length. The span is inclusive at both ends.
					String prefix = NameTool.getFirstNameForChatAbility(info.getAuthor())+": ";
					((SpannableStringBuilder)result).insert(0, prefix);
					((SpannableStringBuilder)result).setSpan(
					        new ForegroundColorSpan(
					        		FastResources.getColor(R.color.ft_chats_list_muc_user_color)), 
					                        0, 
					                        prefix.length(), 
					                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			else if (direction == 2) {
				// Outgoing messages always get the "me" string in the self colour, whether the
				// chat is a conference or not.
				String prefix = FastResources.getString(R.string.ft_i_am_for_chat) + ": ";
				((SpannableStringBuilder)result).insert(0, prefix);
				((SpannableStringBuilder)result).setSpan(
				        new ForegroundColorSpan(
				        		FastResources.getColor(R.color.ft_chats_list_self_color)), 
				                        0, 
				                        prefix.length(), 
				                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		
		//хитрить тут смысла нет - что есть все доступное по размеру - в список и выведем
		if (result.length() > 250) result = result.subSequence(0, 250);
		
		
		// The 250 character cap is applied after the prefix is inserted, so the prefix counts
		// toward it. For example, a 6 character prefix leaves 244 characters of message.
		return result;
	}
	
	/**
	 * formes preview text to show in notify about new message
	 * 
	 * actualy if there is attach message - it is first
	 * but even without attached, it must step away textmessage, goten messages often prefixed
	 * so to be universal - there must work text message too
	 */
	
	
	@Deprecated
	public static CharSequence buildChatPreviewForNotify(CharSequence source, Message message) {
		
		// Uses the same detection order as the chat list preview, but returns plain resource
		// texts, with no micro icon and no smiley detection.
		String text = source.toString();

		int files_detected = FilesProcessor.detectFilesCountInMessage(text);
		
		CharSequence result = "";
		
		if (BBMessageFilter.possibleToParseEXTRA(text)) {
			
			if (FilesProcessor.detectStickerInMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_sticker_hint  );

			} else if (FilesProcessor.detectTempTransferMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_sending_content  );
				
			} else if (FilesProcessor.detectImageMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_image_hint  );
			} else if (files_detected == 1) {

				result = FastResources.getText(
						R.string.ft_transfering_file_hint  );
			} else if (files_detected > 1) {

				result = FastResources.getText(
						R.string.ft_transfering_files_hint  );
			} else if (FilesProcessor.detectVideoMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_video_hint  );
			} else if (FilesProcessor.detectVoiceMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_voice_hint  );
			} else if (ContactMessage.detectContactMessage(text)) {
				
				result = FastResources.getText(
						R.string.ft_transfering_contact_hint  );
			} else if (MapMessage.itIsLocationMessage(text)) {
				
				result = FastResources.getText(
						R.string.ft_transfering_map_hint  );
			}
			
		} else {
			
			result = BBMessageFilter.clearText(UserNameMessageFilter.staticFilter(text).toString());
		}
		
		
		//TODO: оптимизировать как следует, и может даже надобность в таком одтображении из самого списка чатов убрать
		if(message != null) {
		
			if (result instanceof SpannableStringBuilder) {
				result  = (SpannableStringBuilder)result;
			} else {
				result = new SpannableStringBuilder(result);
			}

			// Starts empty, so a one-to-one incoming message, or one that is neither incoming nor
			// outgoing, gets an empty insert and is left unchanged.
			String prefix = "";
			
			if(message.isIncoming()){
				if(JID.itIsConference(message.getPartnerId())){
					// Assumes an incoming conference message is a TextMessage; any other Message
					// type here throws ClassCastException.
					prefix = NameTool.getFirstNameForChatAbility(((TextMessage)message).getAuthor())+": ";
				}
			}
			else if (message.isOutgoing()) {
				prefix = FastResources.getString(R.string.ft_i_am_for_chat) + ": ";
			}
			((SpannableStringBuilder)result).insert(0, prefix);
		}
		
		return result;
	}

	
	/**
	 * отличается тем, что не детектирует смайлы в тексте - детекторов смайлов много, это снижает скорость
	 * и в дополнение - префикс автора добавляет прямо в начало
	 */

	public static CharSequence buildChatPreviewForFastNotify(CharSequence source, String muc_user_id, boolean muc) {
		
		// Needs only a sender id and a conference flag instead of a Message. Several kind checks
		// come from MessageTypeDetector rather than FilesProcessor, ContactMessage and MapMessage.
		// A final file check comes after the location check.
		String text = source.toString();

		int files_detected = FilesProcessor.detectFilesCountInMessage(text);
		
		CharSequence result = "";
		
		if (BBMessageFilter.possibleToParseEXTRA(text)) {
			
			if (FilesProcessor.detectStickerInMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_sticker_hint  );

			} else if (MessageTypeDetector.kostyl_detectTempTransferMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_sending_content  );
				
			} else if (FilesProcessor.detectImageMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_image_hint  );
			} else if (files_detected == 1) {

				result = FastResources.getText(
						R.string.ft_transfering_file_hint  );
			} else if (files_detected > 1) {

				result = FastResources.getText(
						R.string.ft_transfering_files_hint  );
			} else if (MessageTypeDetector.kostyl_detectVideoMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_video_hint  );
			} else if (MessageTypeDetector.kostyl_detectVoiceMessage(text)) {

				result = FastResources.getText(
						R.string.ft_transfering_voice_hint  );
			} else if (MessageTypeDetector.kostyl_detectContactMessage(text)) {
				
				result = FastResources.getText(
						R.string.ft_transfering_contact_hint  );
			} else if (MessageTypeDetector.kostyl_detectLocationMessage(text)) {
				
				result = FastResources.getText(
						R.string.ft_transfering_map_hint  );
			} else if (MessageTypeDetector.kostyl_detectFileMessage(text)) {
				
				// This is the last fallback: text that only this file check recognises still gets
				// the single file hint.
				result = FastResources.getText(
						R.string.ft_transfering_file_hint  );
			}
			
		} else {
			
			result = BBMessageFilter.clearText(UserNameMessageFilter.staticFilter(text).toString());
		}
		
		
		//TODO: оптимизировать как следует, и может даже надобность в таком одтображении из самого списка чатов убрать
		if(!StringUtils.isEmpty(muc_user_id) && muc) {
		
			if (result instanceof SpannableStringBuilder) {
				result  = (SpannableStringBuilder)result;
			} else {
				result = new SpannableStringBuilder(result);
			}

			String prefix = "";
			
			// The sender id is compared with the own phone from ProfileDataManager. A match gives
			// the "me" prefix, and any other id gives that sender's first name.
			if(!ProfileDataManager.getPhone().equals(muc_user_id)){
				prefix = NameTool.getFirstNameForChatAbility(muc_user_id)+": ";
			}
			else {
				prefix = FastResources.getString(R.string.ft_i_am_for_chat) + ": ";
			}
			((SpannableStringBuilder)result).insert(0, prefix);
		}
		
		return result;
	}
	
	
	
	/**
	 * Returns an icon followed by the hint text. The chat list preview then builds on this as a
	 * SpannableStringBuilder.
	 */
	private static CharSequence insertMicroPic(int pic_res_id, int desc_res_id) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		// An id of zero or below skips the icon, leaving only the hint text.
		if(pic_res_id > 0){
			// Two spaces are appended because the image covers only index 0, and index 1 stays as
			// a gap. The hint then starts at index 2.
			ssb.append("  ");
			// Uses the application instance as Context, since none is passed in, and aligns the
			// icon to the text baseline.
			ImageSpan micro_pic = new ImageSpan(TalkApplication.INSTANCE, pic_res_id, ImageSpan.ALIGN_BASELINE);
			// The exclusive flags stop the hint appended next from being drawn into the image
			// span.
			ssb.setSpan(micro_pic, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		ssb.append(FastResources.getText(desc_res_id));
		
		return ssb;
	}
}

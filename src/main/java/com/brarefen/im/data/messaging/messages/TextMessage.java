/*
 * TextMessage holds one chat message's plain text, its author and the sender's device info, and
 * serves that text to the list adapter, to quoting and to history storage. Every constructor sets
 * direction, text and author and rebuilds the spannable copy from the text. The MessageInfo
 * constructor also restores the UUID, the temporary-push flag, the sid and the device info.
 * getView fills a bubble for the message's direction, quote builds a styled block that names the
 * sender, and fillMessageContainer copies the fields and direction flags into a history record.
 * Sent and delivered states are derived from the sid.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.messaging.AuthorProvider;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.MessageTextView;
import com.brarefen.im.utils.BBTools.QuoteMarkSpan;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FlagUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.DevicesManager;

public class TextMessage extends Message implements AuthorProvider {
    protected String mAuthor;
    /**
     * Holds three parts, at indices 0 to 2: setDeviceInfo hashes them and fillMessageContainer
     * joins them with newlines.
     */
    private String[] mDeviceInfo;
    /**
     * A value of 0 means no device info is known; hasDevice and sameDevice rely on this.
     */
    private int mDeviceHash;

    public TextMessage(String partner_id, String author, String text, int direction) {
        super(partner_id);
        mDirection = direction;
        mText = text;
        mAuthor = author;
        // The spannable copy is rebuilt whenever mText changes, here and in setAsUnsupported, so
        // the displayed text never drifts from mText.
        mSpannedText = new SpannableString(mText);
    }

    public TextMessage(String partner_id, String author, String text, long timestamp, int direction) {
        super(partner_id, timestamp);
        mDirection = direction;
        mText = text;
        mAuthor = author;
        mSpannedText = new SpannableString(mText);
    }

    public TextMessage(MessageInfo message_info) {
        super(message_info.mTalker, message_info.mUnixTime);

        mUUID = message_info.mUUID;
        mDirection = message_info.mDirection;
        mText = message_info.mText;
        mAuthor = message_info.mInMucName;
        mSpannedText = new SpannableString(mText);
        mTemporaryPush = message_info.mItIsPushTemporary;

        injectSid(message_info.mSID);

        // setDeviceInfo indexes 0 to 2, so the parsed array must have at least three elements.
        setDeviceInfo(DevicesManager.parseDeviceString(message_info.mDeviceInfo));
    }

    public void setAsUnsupported() {
        mAsUnsupported = true;
        // The notice is wrapped in [i]...[/i] markup inside the text itself, and the spannable
        // copy is rebuilt so the view shows the replacement.
        mText = "[i]"+FastResources.getString(R.string.ft_unsupported_message_text)+"[/i]";
        mSpannedText = new SpannableString(mText);
    }

    /**
     * The hash is the sum of each part's hashCode divided by 100, using truncating integer
     * division, and it is computed only when at least one part is non-empty. For example, hash
     * codes 1234, -250 and 99 give 12 + (-2) + 0 = 10.
     */
    protected void setDeviceInfo(String[] device_info) {
        mDeviceInfo = device_info;
        mDeviceHash = 0;
        if((false == StringUtils.isEmpty(device_info[0])) || (false == StringUtils.isEmpty(device_info[1])) || (false == StringUtils.isEmpty(device_info[2]))) {
            mDeviceHash += device_info[0].hashCode()/100;
            mDeviceHash += device_info[1].hashCode()/100;
            mDeviceHash += device_info[2].hashCode()/100;
        }
    }

    /**
     * Two messages that both lack device info have hash 0, so they compare equal here.
     */
    public boolean sameDevice(int device_hash) {
        return mDeviceHash == device_hash;
    }

    public boolean hasDevice() {
        return 0 != mDeviceHash;
    }

    public int getDeviceHash() {
        return mDeviceHash;
    }

    public String[] getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public char firstCharOfName() {
        return 0;
    }

    @Override
    public int getItemViewType() {
        // The view type is the message type (0 here) plus the direction. This gives incoming and
        // outgoing text rows distinct types, so the adapter reuses a cached bubble only for the
        // same direction; for example, direction 2 gives type 2.
        return getMessageType()+getDirection();
    }

    @Override
    public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
        // A cached view is reused as given. A layout is inflated only when it is null, chosen by
        // direction, and an unspecified direction throws.
        ViewGroup vg = (ViewGroup)cached_view;
        if (null == vg) {
            if (isIncoming()) {
                vg = (ViewGroup)View.inflate(context, R.layout.ft_incoming_text_message_layout, null);
            } else if (isOutgoing()) {
                vg = (ViewGroup)View.inflate(context, R.layout.ft_outgoing_text_message_layout, null);
            } else {
                throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ")");
            }
        }

        MessageTextView mt = (MessageTextView)vg.findViewById(R.id.ft_msg_text);
        if (null == mt) {
            // Logs the child count and the first child's id to help diagnose a layout that lacks
            // the text view.
            LOG.DO("TextMessage", "Layout is broken. Layout child: "+vg.getChildCount()+" child id "+vg.getChildAt(0).getId());
        }

        // The font scale is stored as a string setting and parsed here. A value of "1.25" turns
        // the 16sp base into 20sp, converted to pixels, drawn in opaque black.
        float font_scale = Float.parseFloat(SettingsManager.getStringSetting(R.string.ft_font_size_float));
        mt.setSizeAndColor(FastResources.intBySP(16)*font_scale, 0xFF000000);
        mt.setText(getAvailableText());

        return vg;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false leaves text rows non-selectable as list items.
        return false;
    }

    @Override
    public int getMessageType() {
        return 0;
    }

    @Override
    public boolean hasPreview() {
        return true;
    }

    @Override
    public String getPreview() {
        // The preview is the raw text, without spans or markup processing.
        return mText;
    }

    @Override
    public String getAuthor() {
        return mAuthor;
    }

    public String getAuthorId() {
        // In a conference the author gets the fixed service domain appended to form an id;
        // otherwise the partner id itself is the author id.
        return JID.itIsConference(mPartnerId) ? mAuthor + "@im-service.example" : mPartnerId;
    }

    @Override
    public CharSequence quote() {
        String time = StringUtils.getQuoteTimeFormattedString(getTimestamp());
        String who;
        String who_id;
        // The sender is our own JID for outgoing messages. For incoming ones it is the author in a
        // conference, with the domain added only when there is no '@', or the partner in a
        // one-to-one chat.
        if (JID.itIsConference(mPartnerId)) {
            if (isOutgoing()) {
                who = NameFormatter.getForDisplay(ProfileDataManager.getJID()).toString();
                who_id = ProfileDataManager.getJID();
            } else {
                who = NameFormatter.getForDisplay(mAuthor).toString();
                who_id = mAuthor;
                if (false == who_id.contains("@")) {
                    who_id = who_id + "@im-service.example";
                }
            }
        } else {
            if (isOutgoing()) {
                who = NameFormatter.getForDisplay(ProfileDataManager.getJID()).toString();
            } else {
                who = NameFormatter.getForDisplay(mPartnerId).toString();
            }

            if (isOutgoing()) {
                who_id = ProfileDataManager.getJID();
            } else {
                who_id = mPartnerId;
            }
        }

        // The header length is computed up front as time, space, name and the newline appended
        // later. For example, a 5-character time and a 3-character name give 10, so the removable
        // region covers the whole header line.
        int bold_end = time.length() + 1 + who.length() + 1;

        SpannableStringBuilder quote_string = new SpannableStringBuilder();

        quote_string.append(time).append(' ');

        // Bold starts after the time and its space, so only the name is bold.
        int bold_begin = quote_string.length();

        quote_string.append(who);

        quote_string.setSpan(new StyleSpan(Typeface.BOLD), bold_begin, quote_string.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        quote_string.append("\n");
        quote_string.append(getAvailableText().toString());
        // The mark span covers the whole block and carries time, id and name. Its removable
        // region, set next, covers only the header.
        QuoteMarkSpan quote_mark_span = new QuoteMarkSpan(time, who_id, who);
        quote_string.setSpan(quote_mark_span, 0, quote_string.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        quote_string.setSpan(quote_mark_span.mRemovableRegion, 0, bold_end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The grey colour is applied over the entire quote, header and body alike.
        quote_string.setSpan(new ForegroundColorSpan(0xFF828593), 0, quote_string.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return quote_string;
    }

    @Override
    public boolean itHasText() {
        return true;
    }

    @Override
    public boolean isSent() {
        // A message counts as sent once it holds a valid sid.
        return hasCorrectSid();
    }

    @Override
    public boolean isDelivered() {
        // Conferences have no separate delivery tracking, so delivered equals sent there.
        // One-to-one chats ask SidManager about this partner and sid.
        return JID.itIsConference(mPartnerId) ? isSent() : SidManager.messageHasDelivered(mPartnerId, mSid);
    }

    @Override
    public boolean allowFilters() {
        return true;
    }

    @Override
    public boolean needSmileys() {
        return true;
    }

    @Override
    public boolean isNeedToStoreInHistory() {
        return true;
    }

    @Override
    public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer messageContainer) {
        // Flags are added to the container's existing mFlags rather than overwriting them, so the
        // container should start with no stale flags.
        messageContainer.mUUID = mUUID;
        messageContainer.mMessageSid = mSid;
        messageContainer.mTimestampUTC = getUTCTimestamp();
        messageContainer.mMessageText = mText;
        messageContainer.mMessageType = getMessageType();
        messageContainer.mInMucPhone = mAuthor;
        messageContainer.mPartnerId = mPartnerId;
        if (isIncoming()) {
            messageContainer.mFlags = FlagUtils.addFlag(messageContainer.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_DIRECTION_IN);
            // The highlight flag is checked only for incoming messages.
            if (MessageInfo.checkForHighlight(mText)) {
                messageContainer.mFlags = FlagUtils.addFlag(messageContainer.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_CONTAINS_HIGHLIGHT);
            }

            // Device info is stored only for incoming messages, as the three parts separated by
            // newlines.
            messageContainer.mDeviceInfo = mDeviceInfo[0]+"\n"+mDeviceInfo[1]+"\n"+mDeviceInfo[2];

        } else if (isOutgoing()) {
            messageContainer.mFlags = FlagUtils.addFlag(messageContainer.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_DIRECTION_OUT);
        }

        // The temporary-push flag is added whatever the direction.
        if(mTemporaryPush) {
            messageContainer.mFlags = FlagUtils.addFlag(messageContainer.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_PUSH_TEMPORARY);
        }

        return true;
    }

    @Override
    public int getBubbleColor() {
        // Direction values 1 and 2 get their own colours; any other value falls back to the third.
        if (getDirection() == 1) {
            return 0xFFCFD8DF;
        }
        if (getDirection() == 2) {
            return 0xFFAFE5FF;
        }
        return 0xFFDAE4F2;
    }

    /**
     * Logs the class and length of every source it is asked to wrap, then delegates to the default
     * factory.
     */
    private static class DummySpannableFactory extends Spannable.Factory {
        @Override
        public Spannable newSpannable(CharSequence source) {
            LOG.DO("TextMessage", "Creating new spannable from "+
                            source.getClass().getName()+ " ("+source.length()+")");
            return super.newSpannable(source);
        }

        /**
         * A single shared instance of the factory.
         */
        private static final DummySpannableFactory mInstance = new DummySpannableFactory();
    }
}

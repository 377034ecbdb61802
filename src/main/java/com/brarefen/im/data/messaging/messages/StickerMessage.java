/*
 * Represents a sticker message identified by a gallery id and a sticker id held in the text's
 * [extra] JSON block. The constructor taking ids builds that text; the other constructors receive
 * it. Each constructor then calls init, which computes density-scaled sizes and parses both ids
 * back out. The ids drive the preview opened on click and the StickerView in the item layout.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.ui.activities.StickersPreviewActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.StickerView;
import com.brarefen.im.utils.FastResources;

import org.json.JSONObject;

public class StickerMessage extends ContentMessage {
    private int mGalleryId;
    private int mStickerId;
    private int mStickerViewSize;
    private int mStickerSidePadding;

    public StickerMessage(MessageInfo message_info) {
        super(message_info);
        init();
    }

    public StickerMessage(String partner_id, ContentMessage forward_source, String uuid) {
        super(partner_id, forward_source, uuid);
        init();
    }

    public StickerMessage(String partner_id, String author, int gallery_id, int sticker_id, int direction) {
        // The superclass gets an empty text, so mText and the spanned copy are replaced here. With
        // gallery 3 and sticker 7 the text becomes the [extra] header, then
        // {"data":[{"gallery_id":3,"sticker_id":7}]}, then [/extra].
        super(partner_id, author, "", direction);
        mText = "[extra ver=\"1\" type=\"file\" len=\"0\"]" +
                "{\"data\":[{\"" +
                "gallery_id\":" + gallery_id +
                ",\"" +
                "sticker_id\":" + sticker_id +
                "}]}" +
                "[/extra]";
        // Rebuilt because mText changed after the superclass set its spanned text.
        mSpannedText = new SpannableString(mText);
        init();
    }

    public StickerMessage(String partner_id, String author, String text, long timestamp, int direction) {
        super(partner_id, author, text, timestamp, direction);
        init();
    }

    private void init() {
        // Sizes are computed on each construction from the values 160 and 40 through
        // FastResources.intByDensity.
        this.mStickerViewSize = FastResources.intByDensity(160);
        this.mStickerSidePadding = FastResources.intByDensity(40);
        try {
            String t = mText;
            // Same slicing as the file message: text between the first "]" and "[/extra]".
            JSONObject json = new JSONObject(t.substring(t.indexOf("]")+1, t.indexOf("[/extra]")));
            JSONObject jo = json.getJSONArray("data").getJSONObject(0);
            // getInt throws when a key is missing; the catch ignores it, so an id that was not
            // read stays 0.
            this.mGalleryId = jo.getInt("gallery_id");
            this.mStickerId = jo.getInt("sticker_id");
        } catch (Throwable t) { /*DISREGARD */ }
    }

    public int getGalleryId() {
        return mGalleryId;
    }

    public int getStickerId() {
        return mStickerId;
    }

    @Override
    public void onMessageClicked() {
        // Opens the sticker preview on the topmost talk activity for this gallery.
        StickersPreviewActivity.launch(TalkActivity.getTopmostActivity(), mGalleryId, 1);
    }

    @Override
    public boolean needAliases() {
        return false;
    }

    @Override
    public boolean isNotTemp() {
        return true;
    }

    @Override
    public int getMessageType() {
        return 16;
    }

    @Override
    public int getItemViewType() {
        // Offset by direction, so incoming and outgoing stickers get separate view types.
        return 38 + getDirection();
    }

    @Override
    public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
        View view = cached_view;
        if (view == null) {
            if (isIncoming()) {
                view = View.inflate(context, R.layout.ft_incoming_sticker_layout, null);
            } else if (isOutgoing()) {
                view = View.inflate(context, R.layout.ft_outgoing_sticker_layout, null);
            } else {
                // Only incoming and outgoing directions have a layout; any other value throws.
                throw new RuntimeException("StickerMessage can't have UNSPECIFIED direction");
            }
        }
        StickerView sv = ((StickerView) view.findViewById(R.id.ft_sticker));
        // Rebound on each call, so a recycled view shows this message's direction and sticker.
        sv.setBackgroundEnabled(true, getDirection());
        sv.setSticker(mGalleryId, mStickerId);
        return view;
    }

}

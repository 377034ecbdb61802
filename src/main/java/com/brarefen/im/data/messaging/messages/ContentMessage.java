/*
 * Abstract base for text messages whose text encodes content instead of readable text. It turns
 * off text display and smileys, turns on filters and cached bubble schemes, holds a thumbnail
 * source that subclasses set, and tracks an in-forwarding state. fillMessageContainer adds that
 * state as a flag when the message is saved. The forwarding constructor reuses the source's text
 * with the user's own phone as author, injects the given UUID, then calls fwd_init, which
 * subclasses must override.
 */
package com.brarefen.im.data.messaging.messages;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.Uploader;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.utils.FlagUtils;
import com.brarefen.im.utils.thumbnails.ThumbnailProvider;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;

public abstract class ContentMessage extends TextMessage implements ThumbnailProvider {

	public ContentMessage(MessageInfo message_info)
	{
		super(message_info);
	}

	public ContentMessage(String partnerId, String author, String text, int direction)
	{
		super(partnerId, author, text, direction);
	}

	public ContentMessage(String partnerId, String author, String text, long utcTimestamp, int direction)
	{
		super(partnerId, author, text, utcTimestamp, direction);
	}

	protected boolean mInForwarding;
	private ThumbnailSource mThumbnailSource;
	
    /**
     * fwd_init runs inside this constructor, before the subclass's field initializers and
     * constructor body, so an override cannot rely on subclass fields being set yet.
     */
    public ContentMessage(final String dest_partner_id, ContentMessage forward_source, String uuid)
    {
    	super(dest_partner_id, ProfileDataManager.getPhone(), forward_source.getText(), 2);
    	injectUUID(uuid);
    	fwd_init();
    }
    
    protected void fwd_init()
    {
    	// A subclass that is forwarded without overriding fwd_init fails while it is being
    	// constructed.
    	throw new RuntimeException("fwd_init is not overrided");
    }

	public void getAliases()
	{
		throw new RuntimeException("getAliases is not overrided");
	}
	
	public abstract boolean needAliases();

	public boolean isInForwarding()
	{
		return mInForwarding;
	}

	public abstract boolean isNotTemp();
	
	@Override
	public boolean itHasText()
	{
		return false;
	}

	@Override
	public boolean allowFilters()
	{
		return true;
	}

	@Override
	public boolean needSmileys()
	{
		return false;
	}
	
	@Override
	public boolean useCachedBubbleScheme()
	{
		return true;
	}

	public boolean hasUploader()
	{
		// Returns true only when a transfer is registered under mSid and that transfer is an
		// Uploader; no transfer, or any other kind, gives false.
		final Object transfer = FilesProcessor.retrieveTransfer(mSid);
		if ((null == transfer) || !(transfer instanceof Uploader)) return false;
		return true;
	}
	
	protected void setThumbnailSource(ThumbnailSource thumbnail_source)
	{
		mThumbnailSource = thumbnail_source;
	}
	
	@Override
	public ThumbnailSource getThumbnailSource()
	{
		return mThumbnailSource;
	}
	
	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer message_container)
	{
		// The parent's result is passed through unchanged; only the container's flags are
		// extended.
		boolean do_not_write_in_database = super.fillMessageContainer(message_container);
		if (mInForwarding) {
			message_container.mFlags = FlagUtils.addFlag(message_container.mFlags, HistoryManager.HistoryProvider.MessageContainer.FLAG_IN_FORWARDING);
		}
		return do_not_write_in_database;
	}
	
	public static boolean checkIsInForwardingContent(Message message)
	{
		// Returns false for any non-ContentMessage, null included, since instanceof is false for
		// null.
		if (!(message instanceof ContentMessage)) return false;
		ContentMessage content_message = (ContentMessage)message;
		return content_message.isInForwarding();
	}

}

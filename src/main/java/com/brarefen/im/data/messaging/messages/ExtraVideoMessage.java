/*
 * Represents a chat message whose text carries a JSON payload describing a shared video file. Each
 * constructor that parses, or fwd_init() when forwarding, reads the payload, resolves an absolute
 * download URL, sets a thumbnail source derived from it, and registers a Downloader with
 * FilesProcessor if none exists yet. The key is the sid when hasCorrectSid() holds and the UUID
 * otherwise. getView uses that same key to attach a transfer monitor, and onMessageClicked uses it
 * to trigger the downloader.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.files.Downloader;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.ContentForwardingQueue;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.controls.ImageViewExS;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;
import com.brarefen.im.utils.thumbnails.ThumbnailsWrapperDatabase;

import org.json.JSONObject;

public class ExtraVideoMessage extends ContentMessage {
	
	private static final String TAG = "ExtraVideoMessage";

	/**
	 * This is the payload link with one leading slash removed, and it is the form handed to the
	 * Downloader.
	 */
	private String mRawDownloadUrl;
    /**
     * Absolute URL built in init(); the thumbnail and preview URLs are derived from it.
     */
    private String mDownloadUrl;
	
	private String mFileName;
	private long mFileSize;
	

    public ExtraVideoMessage(MessageInfo message_info)
    {
        super(message_info);
        init();
    }

	public ExtraVideoMessage(String partner_id, String author, String text, int direction)
	{
		super(partner_id, author, text, direction);
		init();
	}

	public ExtraVideoMessage(String partner_id, String author, String text, long timestamp, long sid, int direction, boolean is_forwarding)
	{
		super(partner_id, author, text, timestamp, direction);
		
		injectSid(sid);
        mInForwarding = is_forwarding;

		init();
	}
	
    /**
     * This constructor does not call init() itself; fwd_init() is the override that parses the
     * payload for forwarded copies.
     */
    public ExtraVideoMessage(String partner_id, ExtraVideoMessage forward_source, String stub_sid)
    {
        super(partner_id, forward_source, stub_sid);
    }

    @Override
    public boolean needAliases()
    {
        return true;
    }

    @Override
    public boolean isNotTemp()
    {
        return false;
    }

    @Override
    protected void fwd_init()
    {
        // Sets the forwarding flag and then runs the same parsing as the constructors. A throwable
        // is logged when logging is on and rethrown as a RuntimeException without the original
        // cause attached.
        try
        {
            mInForwarding = true;
            init();
        }
        catch (Throwable tr)
        {
            if(LOG.isLogEnabled())
            {
                LOG.DO(TAG, "fwd_init failed", tr);
            }

            throw new RuntimeException("fwd_init failed");
        }
    }
	
	private void init()
	{		
		try
		{
			// The JSON is the text between the first ']' and the '[/extra]' marker, so for
			// "[extra]{...}[/extra]" it is the "{...}" part. If '[/extra]' is absent, indexOf
			// returns -1, substring throws, and the catch below leaves the fields unset.
			String json = mText.substring(mText.indexOf("]") + 1, mText.indexOf("[/extra]"));
			
			// Only the first element of the data array is read. For missing keys, optString gives
			// an empty string and optLong gives 0.
			JSONObject jobj_extra = new JSONObject(json).getJSONArray("data").getJSONObject(0); 
            
			mRawDownloadUrl = jobj_extra.optString("link");
			String file_name = jobj_extra.optString("name");
			long file_size = jobj_extra.optLong("filesize");
			
			String domain = jobj_extra.optString("domain");
			
            // Removing one leading slash lets the path follow the host and its own '/' separator.
            // For example, "/v/a.mp4" becomes "v/a.mp4", which is appended after the scheme, the
            // host and a single '/'.
            if(mRawDownloadUrl.startsWith("/"))
            {
                mRawDownloadUrl = mRawDownloadUrl.substring(1);
            }
            
            // If the link contains one of three fixed host suffixes, it is used unchanged.
            // Otherwise it is encoded with FilesProcessor.encodeFileUrl and prefixed with https
            // plus either the payload domain or, when that is empty, Addresses.getFilesDevHost().
            if(StringUtils.isEmpty(domain))
            {
                if((mRawDownloadUrl.contains(".4talk.im") || mRawDownloadUrl.contains(".4talk.com") || mRawDownloadUrl.contains(".ommg.org")))
                {
                    mDownloadUrl = mRawDownloadUrl;
                }
                else
                {
                    mDownloadUrl = "https://" + Addresses.getFilesDevHost() + "/" + FilesProcessor.encodeFileUrl(mRawDownloadUrl);
                }
            }
            else if((mRawDownloadUrl.contains(".4talk.im") || mRawDownloadUrl.contains(".4talk.com") || mRawDownloadUrl.contains(".ommg.org")))
            {
                mDownloadUrl = mRawDownloadUrl;
            }
            else
            {
                mDownloadUrl = "https://" + domain + "/" + FilesProcessor.encodeFileUrl(mRawDownloadUrl);
            }
            
            // When ThumbnailsWrapperDatabase already has a source stored for this sid, that entry
            // is duplicated onto the new crop/320 URL source before it is set on the message.
            ThumbnailSource wrapped_src = ThumbnailsWrapperDatabase.getSource(mSid);
            ThumbnailSource this_src = new ThumbnailSource(mDownloadUrl + "/" + "crop/320", ThumbnailSource.TYPE_URL);
            
            if(wrapped_src != null)
            {
                ThumbnailsCache.duplicateSource(wrapped_src, this_src, false);
            }
            
            setThumbnailSource(this_src);
            
			// The name and size are assigned before spawnDownloader(), which passes them to the
			// Downloader constructor whenever it has to create one. Moving these lines after the
			// call would hand it null and 0.
			mFileName = file_name;
			mFileSize = file_size;
			
			spawnDownloader();
		}
		catch(Throwable tr)
		{
			// A failure is only printed. Fields set before the failing step keep their values, and
			// no downloader is registered if the failure occurs before or inside
			// spawnDownloader().
			tr.printStackTrace();
		}
	}
    
    @Override
    public void getAliases()
    {
        // The message is queued on ContentForwardingQueue only while the network is available.
        // Otherwise the call does nothing, and nothing here retries it.
        if(Network.isNetworkAvailable())
        {
            if(LOG.isLogEnabled())
            {
                LOG.DO(TAG, "getAliases executed");
            }

            ContentForwardingQueue.postTask(this);
        }
    }
	
	@Override
	public void onMessageClicked()
	{
		// Looks up the transfer under the same sid-or-UUID key used at registration. If no
		// transfer is found, the click does nothing.
		Downloader donwloader = (Downloader)FilesProcessor.retrieveTransfer((this.hasCorrectSid() ? String.valueOf(this.getSid()) : this.getUUID()));
		
		if(donwloader != null)
		{
			donwloader.dispatchGenericAction();
		}
	}
	
	private void spawnDownloader() throws Throwable
	{
		// If a downloader is already registered under this key, nothing new is created, so
		// building the message again for the same key does not start a second transfer.
		String key = this.hasCorrectSid() ? String.valueOf(getSid()) : getUUID();
		
		Downloader downloader = FilesProcessor.retrieveDownloader(key);
		
		if(downloader == null)
		{
			downloader = new Downloader(mPartnerId, mFileName, mFileSize, key, mRawDownloadUrl, Downloader.CONTENT_TYPE_VIDEO, false);
			FilesProcessor.registerTransfer(downloader);
		}
	}

	@Override
	public View getView(Context context, int position, View cached_view, View parent_view, Object explicit_obj)
	{		
		// A recycled row is reused. A new layout is inflated only when cached_view is null, and
		// the layout is chosen by direction; a message that is neither incoming nor outgoing
		// throws.
		View res = cached_view;
		
		if(res == null)
		{
            if(isIncoming())
            {
                res = View.inflate(context, R.layout.ft_incoming_sent_video_layout, null);
            }
            else if(isOutgoing())
            {
                res = View.inflate(context, R.layout.ft_outgoing_sent_video_layout, null);
            }
            else
            {
                throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ")");
            }

		}
		
        // The thumbnail and the transfer monitor are bound again on every call, because a recycled
        // view may last have shown a different message.
        ImageViewExS preview = (ImageViewExS)res.findViewById(R.id.ft_video_preview);
        preview.setThumbnailSource(getThumbnailSource(), isIncoming() ? DummyImagesCache.DUMMY_VIDEO_IN : DummyImagesCache.DUMMY_VIDEO_OUT);  
            
		FilesProcessor.attachMonitor(hasCorrectSid() ? String.valueOf(getSid()) : getUUID(), res, false, false);
	
        return res;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public int getMessageType()
	{
        return 12;
	}

    @Override
    public int getItemViewType()
    {
        // The view type is the direction plus an offset of 27, so each direction maps to its own
        // value; the voice message uses an offset of 23.
        return getDirection() + 27;
    }
	
    public  long    getFileSize()
    {
        return  mFileSize;
    }
    
    public  String    getDownloadUrl()
    {
        return  mDownloadUrl;
    }
    
    /**
     * The result is the resolved download URL plus "/preview". If init() never set mDownloadUrl,
     * string concatenation produces "null/preview".
     */
    public  String    extractPreviewUrl()
    {
        return  mDownloadUrl + "/preview";
    }
	
}

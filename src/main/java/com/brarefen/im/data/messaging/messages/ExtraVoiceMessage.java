/*
 * Represents a chat message whose text carries a JSON payload for a voice recording. init() reads
 * the link, name, duration, size, domain and the list of users who have listened. It resolves the
 * download URL with the same rules as the video message and registers a Downloader under the
 * sid-or-UUID key. getView binds the row to that key through FilesProcessor.attachMonitor and
 * VoicePlayer.attach, then sets the mic icon according to whether the recording counts as
 * listened. patchListeners replaces only the listener list from a newer payload.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.Downloader;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.VoicePlayer;
import com.brarefen.im.data.messaging.ContentForwardingQueue;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraVoiceMessage extends ContentMessage
{
	private static final String	TAG	= "ExtraVoiceMessage";

    private String  mRawDownloadUrl;
    private String	mDownloadUrl;

	private String	mFileName;
	/**
	 * Read with optInt as an int, and widened to long by getFileSize().
	 */
	private int		mFileSize;
	/**
	 * Taken from the payload's "duration" key, or 0 when it is missing, and passed to
	 * VoicePlayer.attach in getView.
	 */
	private int		mVoiceLength;
	
	/**
	 * User IDs from the payload's "listener" array. The field stays null when the payload has no
	 * such array, and getView then treats the recording as not listened.
	 */
	private String[] mListeners;
	
	public ExtraVoiceMessage(final MessageInfo message_info)
	{
		super(message_info);

		init();
	}

	public ExtraVoiceMessage(final String partner_id, final String author, final String text, final int direction)
	{
		super(partner_id, author, text, direction);

		init();
	}

	public ExtraVoiceMessage(final String partner_id, final String author, final String text, final long timestamp, final long sid,
			final int direction, final boolean is_forwarding)
	{
		super(partner_id, author, text, timestamp, direction);

		injectSid(sid);
		mInForwarding = is_forwarding;

		init();
	}
	
	public ExtraVoiceMessage(final String partner_id, final ExtraVoiceMessage forward_source, final String stub_sid)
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
        try
        {
            mInForwarding = true;
            init();
        }
        catch (Throwable tr)
        {
            if (LOG.isLogEnabled())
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
			// The payload is extracted with the same bracket rule as the video message; a missing
			// '[/extra]' makes substring throw.
			String json = mText.substring(mText.indexOf("]") + 1, mText.indexOf("[/extra]"));
			
			JSONObject jobj_extra = new JSONObject(json).getJSONArray("data").getJSONObject(0); 
			
			mRawDownloadUrl = jobj_extra.optString("link");
			String file_name = jobj_extra.optString("name");
			
			mVoiceLength = jobj_extra.optInt("duration");
			mFileSize = jobj_extra.optInt("filesize");
            
			String domain = jobj_extra.optString("domain");
			
            // optJSONArray returns null when "listener" is absent or is not an array, and in that
            // case mListeners keeps its previous value.
            JSONArray jsonArray = jobj_extra.optJSONArray("listener");
            
            if(jsonArray != null)
            {
                mListeners  = new String[jsonArray.length()]; 
                
                for(int i = 0; i < jsonArray.length(); i++)
                {
                	mListeners[i] = jsonArray.getString(i);

                    if (LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Found listener " + mListeners[i]);
                    }
                }
                
            }
			
            if(mRawDownloadUrl.startsWith("/"))
            {
                mRawDownloadUrl = mRawDownloadUrl.substring(1);
            }
            
            // URL resolution follows the same rules as the video message: a link with a known host
            // suffix is used as is, and otherwise it is encoded and placed under the payload
            // domain or the files host.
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
			
			mFileName = file_name;
			
			// spawnDownloader() runs last so that mFileName, mFileSize and mRawDownloadUrl are
			// already set when a new Downloader is built.
			spawnDownloader();
		}
		catch (Throwable tr)
		{
			tr.printStackTrace();
		}
	}
	
    /**
     * Parses a replacement payload with the same bracket rule as init(). The listener list is
     * swapped only when parsing succeeds and the array exists; on any failure or a missing array,
     * the old list is kept. The new array is filled separately, so a failure partway through never
     * leaves mListeners half-updated.
     */
    public void patchListeners(final String new_extra_string)
    {
        String[]  new_listeners = null;
        
        try
        {
            String json = new_extra_string.substring(new_extra_string.indexOf("]") + 1, new_extra_string.indexOf("[/extra]"));
            
            JSONArray jsonArray = (new JSONObject(json).getJSONArray("data").getJSONObject(0)).optJSONArray("listener");
            
            if(jsonArray != null)
            {
                new_listeners  = new String[jsonArray.length()]; 
                
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    new_listeners[i] = jsonArray.getString(i);

                    if (LOG.isLogEnabled())
                    {
                        LOG.DO(TAG, "Found listener " + new_listeners[i]);
                    }
                }
                
            }
            else
            {
                if (LOG.isLogEnabled())
                {
                    LOG.DO(TAG, "Cannot patch voice message listeners: listener array not found");
                }
            }
        }
        catch (Throwable tr)
        {
            if (LOG.isLogEnabled())
            {
                LOG.DO(TAG, "Cannot patch voice message listeners", tr);
            }
            
            new_listeners = null;
        }
        
        if(new_listeners != null)
        {
            mListeners = new_listeners;
        }
    }
	
    @Override
    public void getAliases()
    {
        if(Network.isNetworkAvailable())
        {
            if (LOG.isLogEnabled())
            {
                LOG.DO(TAG, "getAliases executed");
            }

            ContentForwardingQueue.postTask(this);
        }
    }
	
	/**
	 * Uses the same key rule as the video message, but passes CONTENT_TYPE_VOICE and true as the
	 * final flag where video passes false.
	 */
	public void spawnDownloader() throws Throwable
	{
		String key = this.hasCorrectSid() ? String.valueOf(getSid()) : getUUID();
		
		Downloader downloader = FilesProcessor.retrieveDownloader(key);
		
		if(downloader == null)
		{
            downloader = new Downloader(mPartnerId, mFileName, mFileSize, key, mRawDownloadUrl, Downloader.CONTENT_TYPE_VOICE, true);
			FilesProcessor.registerTransfer(downloader);
		}
	}

	@Override
	public View getView(final Context context, final int position, final View cached_view, final View parent_view,
			final Object explicit_obj)
	{		
		View res = cached_view;
		
		if(res == null)
		{
            if(isIncoming())
            {
                res = View.inflate(context, R.layout.ft_incoming_sent_voice_layout, null);
            }
            else if(isOutgoing())
            {
                res = View.inflate(context, R.layout.ft_outgoing_sent_voice_layout, null);
            }
            else
            {
                throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ")");
            }

            if(LOG.isLogEnabled())
            {
                LOG.DO("MessagesAdapter", "View " + getClass().getName() + " inflated");
            }
		}

		// This matches the key used by spawnDownloader(). The player is attached only when a
		// downloader is registered under the key, so a row whose parsing failed gets no playback
		// binding.
		String key = this.hasCorrectSid() ? String.valueOf(getSid()) : getUUID();
		
		FilesProcessor.attachMonitor(key, res, false, true);
		
		Downloader downloader = (Downloader) FilesProcessor.retrieveTransfer(key);
		if(downloader != null)
		{
			VoicePlayer.attach(res, key, downloader.getFilePath(), mVoiceLength, mPartnerId, mSid);
		}
		
		ImageView mic = (ImageView)res.findViewById(R.id.ft_ic_mic);
		
		boolean is_listened = false; 
		
		// For an incoming message, listened means the user's own JID is in the list. For an
		// outgoing message the user's own entry is discounted: if it is present, more than one
		// entry is needed, and if not, at least one. For example, an outgoing message with [me]
		// gives false, while [me, other] or [other] gives true.
		String my_jid = ProfileDataManager.getJID();
		
		if(mListeners != null)
		{
			if(isIncoming())
			{
				for(String user : mListeners)
				{
					if(my_jid.equals(user))
					{
						is_listened = true;

						break;
					}
				}
			}
			else if(isOutgoing())
			{
				boolean is_me_present = false;
				
				for(String user : mListeners)
				{
					if(my_jid.equals(user))
					{
						is_me_present = true;
						
						break;
					}
				}
				
				// Outgoing message counts as listened only if someone besides me is among the listeners
				if(is_me_present == true)
				{
					if(mListeners.length > 1)
					{
						is_listened = true;
					}
					else
					{
						is_listened = false;
					}
				}
				else
				{
					if(mListeners.length > 0)
					{
						is_listened = true;
					}
					else
					{
						is_listened = false;
					}
				}
			}
		}
	
		// The icon is set on every bind because a recycled row still shows the previous message's
		// image; green marks a listened recording and blue an unheard one.
		mic.setImageResource(is_listened ? R.drawable.ft_ic_mic_green : R.drawable.ft_ic_mic_blue);
		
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
		return 10;
	}

    @Override
    public int getItemViewType()
    {
        // The view type is the direction plus an offset of 23, which keeps voice rows apart from
        // the video rows at offset 27.
        return getDirection() + 23;
    }
    
	public  long    getVoiceLength()
	{
	    return  mVoiceLength;
	}
	    
	public  long    getFileSize()
	{
	    return  mFileSize;
	}
	    
	public  String    getDownloadUrl()
	{
	    return  mDownloadUrl;
	}
	
	@Override
	public boolean useCachedBubbleScheme()
	{
	    return false;
	}
	
    @Override
    public int getBubbleColor()
    {
        // The colour is chosen by direction value: 1 and 2 each get their own shade, and any other
        // value falls back to the light shade that the friend-joined notice also uses.
        return getDirection() == 1 ? 0xFF727476 : (getDirection() == 2 ? 0xFF57727F : 0xFFDAE4F2);
    }
}

/*
 * Holds the shared placeholder bitmaps for chat rows. init() decodes each drawable once through
 * FastResources and stores it in a public static field that message views read later. Nothing in
 * this class assigns these fields except init(), so they stay null until it has run.
 */
package com.brarefen.im.data.messaging.messages;

import android.graphics.Bitmap;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class DummyImagesCache {
	
    public static Bitmap DUMMY_IMAGE_IN;
    public static Bitmap DUMMY_IMAGE_OUT;

    public static Bitmap DUMMY_VIDEO_IN;
    public static Bitmap DUMMY_VIDEO_OUT;

    public static Bitmap DUMMY_MAP;

    public static Bitmap DUMMY_CONTACT;

    public static Bitmap NO_AVATAR;

    public static Bitmap MUC_ONLINE_AVATAR;
    public static Bitmap MUC_OFFLINE_AVATAR;
    
    public static Bitmap INCHAT_VIEWER_BROKEN_CONTENT;
	
	/**
	 * Each call decodes every drawable again and replaces the references; the bitmaps from an
	 * earlier call are not recycled here.
	 */
	public static void init()
	{
        DUMMY_IMAGE_IN = FastResources.fromResource(R.drawable.ft_img_image_dummy_in);
        DUMMY_IMAGE_OUT = FastResources.fromResource(R.drawable.ft_img_image_dummy_out);

        DUMMY_VIDEO_IN = FastResources.fromResource(R.drawable.ft_img_video_dummy_in);
        DUMMY_VIDEO_OUT = FastResources.fromResource(R.drawable.ft_img_video_dummy_out);

        DUMMY_MAP = FastResources.fromResource(R.drawable.ft_img_map_dummy);

        DUMMY_CONTACT = FastResources.fromResource(R.drawable.ft_img_default_avatar);

        // NO_AVATAR points to the same Bitmap object as DUMMY_CONTACT instead of decoding the
        // drawable a second time, so any change made through one field, such as recycling, also
        // affects the other.
        NO_AVATAR = DUMMY_CONTACT;

        MUC_ONLINE_AVATAR = FastResources.fromResource(R.drawable.ft_img_muc_online_avatar);
        MUC_OFFLINE_AVATAR = FastResources.fromResource(R.drawable.ft_img_muc_offline_avatar);
        
        INCHAT_VIEWER_BROKEN_CONTENT = FastResources.fromResource(R.drawable.ft_img_watermark_no_preview);
	}
	


}

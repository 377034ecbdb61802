/*
 * An ImageView that shows the avatar of a contact or group chat, keeps it current while on screen,
 * and falls back to built-in placeholders. setPartnerId records the partner and its kind; while
 * attached, the view asks VCardsBaseA for the avatar and registers a listener so a newly available
 * avatar is shown through reloadAvatar. Two id values act as markers: "empty" means no partner and
 * shows a placeholder, "disabled" means the caller supplied its own image through setImageResource
 * or setImageBitmap. The listener is registered only for a real id and only between
 * onAttachedToWindow and onDetachedFromWindow.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.utils.FastResources;

public class AvatarViewer extends ImageView
{
    /**
     * Placeholder bitmaps shared by all instances, loaded in init by the first construction.
     */
    private static Bitmap mNoAvatarBitmap;
    private static Bitmap mMUCOnlineAvatarBitmap;
    private static Bitmap mMUCOfflineAvatarBitmap;
    
    private String mPartnerId;
    private boolean mMuc;
    private boolean mOnlineMuc;
    private boolean mAttachedToWindow;

    private VCardsBaseA.OnAvatarAvailableListener mAvatarAvailableListener = new VCardsBaseA.OnAvatarAvailableListener()
    {
        @Override
        public void onAvatarAvailableListener(final Bitmap avatar)
        {
            reloadAvatar(avatar);
        }
    };
    
    /**
     * Set only around reloadAvatar's own setImageBitmap call, so that call bypasses the override
     * that would switch the view to "disabled".
     */
    private boolean mOverride_setImageBitmap = false;
    
    public AvatarViewer(final Context context)
    {
        super(context);
        mPartnerId = "empty";
        mMuc = false;
        mOnlineMuc = false;
        mAttachedToWindow = false;
        init(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public AvatarViewer(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mPartnerId = "empty";
        mMuc = false;
        mOnlineMuc = false;
        mAttachedToWindow = false;
        init(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    
    private void init(final Context context)
    {
        if (mNoAvatarBitmap == null)
        {
            mNoAvatarBitmap = FastResources.fromResource(R.drawable.ft_img_default_avatar, context);
            mMUCOnlineAvatarBitmap = FastResources.fromResource(R.drawable.ft_img_muc_online_avatar, context);
            mMUCOfflineAvatarBitmap = FastResources.fromResource(R.drawable.ft_img_muc_offline_avatar, context);
        }
    }

    @Override
    public void setImageResource(final int res_id)
    {
        super.setImageResource(res_id);
        // An image set from outside ends avatar tracking: the listener for the old id is dropped
        // and the id becomes "disabled".
        if (mAttachedToWindow)
        {
            VCardsBaseA.unregisterAvatarAvailableListener(mPartnerId, mAvatarAvailableListener);
        }
        mPartnerId = "disabled";
        mMuc = false;
        mOnlineMuc = false;
    }

    @Override
    public void setImageBitmap(final Bitmap b)
    {
        if (mOverride_setImageBitmap)
        {
            super.setImageBitmap(b);
        }
        else
        {
            // A null bitmap from a caller is replaced by DummyImagesCache.DUMMY_CONTACT.
            super.setImageBitmap(b == null ? DummyImagesCache.DUMMY_CONTACT : b);
            if (mAttachedToWindow)
            {
                VCardsBaseA.unregisterAvatarAvailableListener(mPartnerId, mAvatarAvailableListener);
            }
            mPartnerId = "disabled";
            mMuc = false;
            mOnlineMuc = false;
        }
    }

    public void setPartnerId(final String partner_id, final boolean muc, final boolean online_muc)
    {
        // A null id is stored as "empty". Nothing happens unless the id or either flag changed, so
        // repeated calls with the same values do not reload.
        final String new_id = (partner_id == null) ? "empty" : partner_id;
        if (!mPartnerId.equals(new_id) || (mMuc != muc) || (mOnlineMuc != online_muc))
        {
            // Registration moves only when the id itself changes while attached; a flag-only
            // change just reloads. The marker ids never get a listener.
            if (mAttachedToWindow && !mPartnerId.equals(new_id))
            {
                // updating listeners
                VCardsBaseA.unregisterAvatarAvailableListener(mPartnerId, mAvatarAvailableListener);
                if (!new_id.equals("empty") && !new_id.equals("disabled"))
                {
                    VCardsBaseA.registerAvatarAvailableListener(new_id, mAvatarAvailableListener);
                }
            }
            
            mPartnerId = new_id;
            mMuc = muc;
            mOnlineMuc = online_muc;
            
            if (mAttachedToWindow)
            {
                // When detached, the reload waits for onAttachedToWindow.
                reloadAvatar(null);
            }
        }
    }
    
    private void reloadAvatar(final Bitmap opt_bitmap)
    {
        Bitmap avatar = null;
        // For "empty" no lookup is made. A bitmap delivered by the listener is used as is;
        // otherwise the avatar is requested from VCardsBaseA, and null means there is none yet.
        if (!mPartnerId.equals("empty"))
        {
            if (opt_bitmap == null)
            {
                avatar = VCardsBaseA.requestAvatar(mPartnerId);
            }
            else
            {
                avatar = opt_bitmap;
            }
        }
        
        if (avatar == null)
        {
            // Fallback: group chats get the online or offline placeholder according to mOnlineMuc,
            // everyone else the default avatar.
            if (mMuc)
            {
                if (mOnlineMuc)
                {
                    avatar = mMUCOnlineAvatarBitmap;
                }
                else
                {
                    avatar = mMUCOfflineAvatarBitmap;
                }
            }
            else
            {
                avatar = mNoAvatarBitmap;
            }
        }
        
        mOverride_setImageBitmap = true;
        setImageBitmap(avatar);
        mOverride_setImageBitmap = false;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        mAttachedToWindow = true;
        
        // A "disabled" view keeps the image its caller set.
        if (!mPartnerId.equals("disabled"))
        {
            reloadAvatar(null);
        }
        if (!mPartnerId.equals("empty") && !mPartnerId.equals("disabled"))
        {
            VCardsBaseA.registerAvatarAvailableListener(mPartnerId, mAvatarAvailableListener);
        }
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        mAttachedToWindow = false;
        
        if (!mPartnerId.equals("empty") && !mPartnerId.equals("disabled"))
        {
            VCardsBaseA.unregisterAvatarAvailableListener(mPartnerId, mAvatarAvailableListener);
        }
    }
    
    public static int getAvatarSideSize()
    {
        return FastResources.getSize(R.dimen.ft_avatar_view_side);
    }

    /**
     * 70% of the avatar side, truncated: a side of 64 gives 44.
     */
    public static int getAvatarSideSizeNotification()
    {
        return (int)(FastResources.getSize(R.dimen.ft_avatar_view_side) * 0.7f);
    }
    
    public static Bitmap filterForNotification(final Bitmap avatar)
    {
        Bitmap result = null;
        if (avatar != null)
        {
            int side_size = getAvatarSideSizeNotification();
            result = avatar;
            // Only avatars wider than the notification size are scaled, to a square of that size;
            // narrower ones are returned unchanged and null stays null.
            if (result.getWidth() > side_size)
            {
                result = Bitmap.createScaledBitmap(avatar, side_size, side_size, true);
            }
        }
        return result;
    }
}

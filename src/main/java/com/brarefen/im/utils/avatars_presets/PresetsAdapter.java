/*
 * Supplies the preset avatar images: a grid adapter that shows each preset with a selection
 * marker, plus static helpers that pick a random preset and report an index for the server.
 * Presets are found by reflection over R.drawable, taking every field whose name contains
 * "ft_avatar_preset". The static mLastRandomAvatar is shared by getRandomAvatar and
 * getAvatarForServer, so a random pick stays the same until a forced call replaces it.
 */
package com.brarefen.im.utils.avatars_presets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public class PresetsAdapter extends BaseAdapter {
    private ArrayList<Drawable> mPreviews = new ArrayList<Drawable>();
    private ArrayList<Integer> mPreviewsIds = new ArrayList<Integer>();
    private int mSelectedIdx = -1;
    /**
     * Index into the preset list last chosen at random, or -1 when none has been chosen yet; being
     * static, it is shared by every caller and adapter instance.
     */
    public static int mLastRandomAvatar = -1;

    /**
     * Rebuilds the preset list on each call and reuses the stored index unless forced is true or
     * nothing has been picked yet.
     */
    public static Bitmap getRandomAvatar(boolean forced) {
        ArrayList<Drawable> avatars = new ArrayList<Drawable>();
        Class<R.drawable> clazz = R.drawable.class;
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().contains("ft_avatar_preset")) {
                try {
                    // Resource ids are static int fields, so null is passed as the instance; a
                    // field that can't be read is simply skipped.
                    int resource_id = field.getInt(null);
                    avatars.add(FastResources.getDrawable(resource_id));
                } catch (Throwable t) {
                    //OK
                }
            }
        }
        int selected_index = mLastRandomAvatar;
        if (selected_index < 0 || forced) {
            // get rand seed
            Random random = new Random(System.currentTimeMillis());
            // get rand val
            selected_index = random.nextInt(avatars.size());
            mLastRandomAvatar = selected_index;
        }
        // The cast expects each preset resource to be a bitmap drawable.
        BitmapDrawable avatar = (BitmapDrawable) avatars.get(selected_index);
        return avatar.getBitmap();
    }

    public static PresetsAdapter getInstance() {
        return new PresetsAdapter();
    }

    /**
     * Makes a forced random pick first if none exists, then clamps the index into 1..40: index 0
     * becomes 1, 55 becomes 40, and 12 stays 12.
     */
    public static int getAvatarForServer() {
        if (mLastRandomAvatar < 0) {
            getRandomAvatar(true);
        }
        int avatar_id = mLastRandomAvatar;
        if (avatar_id < 1) {
            avatar_id = 1;
        } else if (avatar_id > 40) {
            avatar_id = 40;
        }
        return avatar_id;
    }

    /**
     * Fills the preview and id lists in the same loop, so position i in both lists refers to the
     * same preset.
     */
    private PresetsAdapter() {
        Class<R.drawable> clazz = R.drawable.class;
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().contains("ft_avatar_preset")) {
                try {
                    int resource_id = field.getInt(null);
                    mPreviews.add(FastResources.getDrawable(resource_id));
                    mPreviewsIds.add(resource_id);
                } catch (Throwable t) {
                    //OK
                }
            }
        }
    }

    /**
     * Pass -1 to clear the selection; notifyDataSetChanged redraws the grid so the marker moves to
     * the new position.
     */
    public void setSelectedPosition(int position) {
        mSelectedIdx = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return mSelectedIdx;
    }

    public int getResourceId(int position) {
        return mPreviewsIds.get(position);
    }

    @Override
    public int getCount() {
        return mPreviews.size();
    }

    @Override
    public BitmapDrawable getItem(int position) {
        return (BitmapDrawable) mPreviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View cached_view, ViewGroup parent) {
        View view = cached_view;
        if (view == null) {
            view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_avatar_preset, null);
        }

        ImageView preview = (ImageView) view.findViewById(R.id.ft_avatar_preset_preview);

        // Hiding the marker on every other row matters because a recycled view may still show it
        // from the row it last displayed.
        view.findViewById(R.id.ft_avatar_selected).setVisibility(mSelectedIdx == position ? View.VISIBLE : View.GONE);

        preview.setImageDrawable(getItem(position));
        return view;
    }
}

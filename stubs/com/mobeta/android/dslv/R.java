/*
 * Stand-in for the drag-sort-listview library's R class, which its AAR does not ship: DragSortListView
 * reads R.styleable.DragSortListView when inflated from XML. The values mirror the app's R
 * (com.brarefen.im.R), the way com/google/android/gms/plus/R.java does for Play services.
 */
package com.mobeta.android.dslv;

public final class R
{
  public static final class attr
  {
    public static final int click_remove_id = 2130771989;
    public static final int collapsed_height = 2130771973;
    public static final int drag_enabled = 2130771983;
    public static final int drag_handle_id = 2130771987;
    public static final int drag_scroll_start = 2130771974;
    public static final int drag_start_mode = 2130771986;
    public static final int drop_animation_duration = 2130771982;
    public static final int fling_handle_id = 2130771988;
    public static final int float_alpha = 2130771979;
    public static final int float_background_color = 2130771976;
    public static final int max_drag_scroll_speed = 2130771975;
    public static final int remove_animation_duration = 2130771981;
    public static final int remove_enabled = 2130771985;
    public static final int remove_mode = 2130771977;
    public static final int slide_shuffle_speed = 2130771980;
    public static final int sort_enabled = 2130771984;
    public static final int track_drag_sort = 2130771978;
    public static final int use_default_controller = 2130771990;
  }

  public static final class styleable
  {
    public static final int[] DragSortListView = { 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990 };
    public static final int DragSortListView_click_remove_id = 16;
    public static final int DragSortListView_collapsed_height = 0;
    public static final int DragSortListView_drag_enabled = 10;
    public static final int DragSortListView_drag_handle_id = 14;
    public static final int DragSortListView_drag_scroll_start = 1;
    public static final int DragSortListView_drag_start_mode = 13;
    public static final int DragSortListView_drop_animation_duration = 9;
    public static final int DragSortListView_fling_handle_id = 15;
    public static final int DragSortListView_float_alpha = 6;
    public static final int DragSortListView_float_background_color = 3;
    public static final int DragSortListView_max_drag_scroll_speed = 2;
    public static final int DragSortListView_remove_animation_duration = 8;
    public static final int DragSortListView_remove_enabled = 12;
    public static final int DragSortListView_remove_mode = 4;
    public static final int DragSortListView_slide_shuffle_speed = 7;
    public static final int DragSortListView_sort_enabled = 11;
    public static final int DragSortListView_track_drag_sort = 5;
    public static final int DragSortListView_use_default_controller = 17;
  }
}

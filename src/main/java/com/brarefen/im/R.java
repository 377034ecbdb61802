package com.brarefen.im;

public final class R {
	public static final class styleable {
		/**
		 * Attributes that can be used with a AdsAttrs.
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #AdsAttrs_adSize com.brarefen.im:adSize}</code></td><td></td></tr>
		 * <tr><td><code>{@link #AdsAttrs_adSizes com.brarefen.im:adSizes}</code></td><td></td></tr>
		 * <tr><td><code>{@link #AdsAttrs_adUnitId com.brarefen.im:adUnitId}</code></td><td></td></tr>
		 * </table>
		 * @see #AdsAttrs_adSize
		 * @see #AdsAttrs_adSizes
		 * @see #AdsAttrs_adUnitId
		 */
		public static final int[] AdsAttrs = { 2130771970, 2130771971, 2130771972 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#adSize}
		 * attribute's value can be found in the {@link #AdsAttrs} array.
		 *
		 * @attr name com.brarefen.im:adSize
		 */
		public static final int AdsAttrs_adSize = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#adSizes}
		 * attribute's value can be found in the {@link #AdsAttrs} array.
		 *
		 * @attr name com.brarefen.im:adSizes
		 */
		public static final int AdsAttrs_adSizes = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#adUnitId}
		 * attribute's value can be found in the {@link #AdsAttrs} array.
		 *
		 * @attr name com.brarefen.im:adUnitId
		 */
		public static final int AdsAttrs_adUnitId = 2;
		/**
		 * Attributes that can be used with a DragSortListView.
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #DragSortListView_collapsed_height com.brarefen.im:collapsed_height}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_drag_scroll_start com.brarefen.im:drag_scroll_start}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_max_drag_scroll_speed com.brarefen.im:max_drag_scroll_speed}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_float_background_color com.brarefen.im:float_background_color}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_remove_mode com.brarefen.im:remove_mode}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_track_drag_sort com.brarefen.im:track_drag_sort}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_float_alpha com.brarefen.im:float_alpha}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_slide_shuffle_speed com.brarefen.im:slide_shuffle_speed}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_remove_animation_duration com.brarefen.im:remove_animation_duration}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_drop_animation_duration com.brarefen.im:drop_animation_duration}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_drag_enabled com.brarefen.im:drag_enabled}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_sort_enabled com.brarefen.im:sort_enabled}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_remove_enabled com.brarefen.im:remove_enabled}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_drag_start_mode com.brarefen.im:drag_start_mode}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_drag_handle_id com.brarefen.im:drag_handle_id}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_fling_handle_id com.brarefen.im:fling_handle_id}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_click_remove_id com.brarefen.im:click_remove_id}</code></td><td></td></tr>
		 * <tr><td><code>{@link #DragSortListView_use_default_controller com.brarefen.im:use_default_controller}</code></td><td></td></tr>
		 * </table>
		 * @see #DragSortListView_collapsed_height
		 * @see #DragSortListView_drag_scroll_start
		 * @see #DragSortListView_max_drag_scroll_speed
		 * @see #DragSortListView_float_background_color
		 * @see #DragSortListView_remove_mode
		 * @see #DragSortListView_track_drag_sort
		 * @see #DragSortListView_float_alpha
		 * @see #DragSortListView_slide_shuffle_speed
		 * @see #DragSortListView_remove_animation_duration
		 * @see #DragSortListView_drop_animation_duration
		 * @see #DragSortListView_drag_enabled
		 * @see #DragSortListView_sort_enabled
		 * @see #DragSortListView_remove_enabled
		 * @see #DragSortListView_drag_start_mode
		 * @see #DragSortListView_drag_handle_id
		 * @see #DragSortListView_fling_handle_id
		 * @see #DragSortListView_click_remove_id
		 * @see #DragSortListView_use_default_controller
		 */
		public static final int[] DragSortListView = { 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#click_remove_id}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:click_remove_id
		 */
		public static final int DragSortListView_click_remove_id = 16;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#collapsed_height}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:collapsed_height
		 */
		public static final int DragSortListView_collapsed_height = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#drag_enabled}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:drag_enabled
		 */
		public static final int DragSortListView_drag_enabled = 10;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#drag_handle_id}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:drag_handle_id
		 */
		public static final int DragSortListView_drag_handle_id = 14;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#drag_scroll_start}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:drag_scroll_start
		 */
		public static final int DragSortListView_drag_scroll_start = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#drag_start_mode}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:drag_start_mode
		 */
		public static final int DragSortListView_drag_start_mode = 13;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#drop_animation_duration}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:drop_animation_duration
		 */
		public static final int DragSortListView_drop_animation_duration = 9;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#fling_handle_id}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:fling_handle_id
		 */
		public static final int DragSortListView_fling_handle_id = 15;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#float_alpha}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:float_alpha
		 */
		public static final int DragSortListView_float_alpha = 6;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#float_background_color}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:float_background_color
		 */
		public static final int DragSortListView_float_background_color = 3;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#max_drag_scroll_speed}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:max_drag_scroll_speed
		 */
		public static final int DragSortListView_max_drag_scroll_speed = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#remove_animation_duration}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:remove_animation_duration
		 */
		public static final int DragSortListView_remove_animation_duration = 8;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#remove_enabled}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:remove_enabled
		 */
		public static final int DragSortListView_remove_enabled = 12;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#remove_mode}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:remove_mode
		 */
		public static final int DragSortListView_remove_mode = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#slide_shuffle_speed}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:slide_shuffle_speed
		 */
		public static final int DragSortListView_slide_shuffle_speed = 7;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#sort_enabled}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:sort_enabled
		 */
		public static final int DragSortListView_sort_enabled = 11;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#track_drag_sort}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:track_drag_sort
		 */
		public static final int DragSortListView_track_drag_sort = 5;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#use_default_controller}
		 * attribute's value can be found in the {@link #DragSortListView} array.
		 *
		 * @attr name com.brarefen.im:use_default_controller
		 */
		public static final int DragSortListView_use_default_controller = 17;
		public static final int[] LoadingImageView = { 2130771991, 2130771992, 2130771993 };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		/**
		 * Attributes that can be used with a MapAttrs.
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #MapAttrs_mapType com.brarefen.im:mapType}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraBearing com.brarefen.im:cameraBearing}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraTargetLat com.brarefen.im:cameraTargetLat}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraTargetLng com.brarefen.im:cameraTargetLng}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraTilt com.brarefen.im:cameraTilt}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_cameraZoom com.brarefen.im:cameraZoom}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_liteMode com.brarefen.im:liteMode}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiCompass com.brarefen.im:uiCompass}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiMapToolbar com.brarefen.im:uiMapToolbar}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiRotateGestures com.brarefen.im:uiRotateGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiScrollGestures com.brarefen.im:uiScrollGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiTiltGestures com.brarefen.im:uiTiltGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiZoomControls com.brarefen.im:uiZoomControls}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_uiZoomGestures com.brarefen.im:uiZoomGestures}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_useViewLifecycle com.brarefen.im:useViewLifecycle}</code></td><td></td></tr>
		 * <tr><td><code>{@link #MapAttrs_zOrderOnTop com.brarefen.im:zOrderOnTop}</code></td><td></td></tr>
		 * </table>
		 * @see #MapAttrs_mapType
		 * @see #MapAttrs_cameraBearing
		 * @see #MapAttrs_cameraTargetLat
		 * @see #MapAttrs_cameraTargetLng
		 * @see #MapAttrs_cameraTilt
		 * @see #MapAttrs_cameraZoom
		 * @see #MapAttrs_liteMode
		 * @see #MapAttrs_uiCompass
		 * @see #MapAttrs_uiMapToolbar
		 * @see #MapAttrs_uiRotateGestures
		 * @see #MapAttrs_uiScrollGestures
		 * @see #MapAttrs_uiTiltGestures
		 * @see #MapAttrs_uiZoomControls
		 * @see #MapAttrs_uiZoomGestures
		 * @see #MapAttrs_useViewLifecycle
		 * @see #MapAttrs_zOrderOnTop
		 */
		public static final int[] MapAttrs = { 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#cameraBearing}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:cameraBearing
		 */
		public static final int MapAttrs_cameraBearing = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#cameraTargetLat}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:cameraTargetLat
		 */
		public static final int MapAttrs_cameraTargetLat = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#cameraTargetLng}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:cameraTargetLng
		 */
		public static final int MapAttrs_cameraTargetLng = 3;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#cameraTilt}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:cameraTilt
		 */
		public static final int MapAttrs_cameraTilt = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#cameraZoom}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:cameraZoom
		 */
		public static final int MapAttrs_cameraZoom = 5;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#liteMode}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:liteMode
		 */
		public static final int MapAttrs_liteMode = 6;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#mapType}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:mapType
		 */
		public static final int MapAttrs_mapType = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiCompass}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiCompass
		 */
		public static final int MapAttrs_uiCompass = 7;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiMapToolbar}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiMapToolbar
		 */
		public static final int MapAttrs_uiMapToolbar = 15;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiRotateGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiRotateGestures
		 */
		public static final int MapAttrs_uiRotateGestures = 8;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiScrollGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiScrollGestures
		 */
		public static final int MapAttrs_uiScrollGestures = 9;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiTiltGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiTiltGestures
		 */
		public static final int MapAttrs_uiTiltGestures = 10;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiZoomControls}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiZoomControls
		 */
		public static final int MapAttrs_uiZoomControls = 11;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#uiZoomGestures}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:uiZoomGestures
		 */
		public static final int MapAttrs_uiZoomGestures = 12;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#useViewLifecycle}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:useViewLifecycle
		 */
		public static final int MapAttrs_useViewLifecycle = 13;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#zOrderOnTop}
		 * attribute's value can be found in the {@link #MapAttrs} array.
		 *
		 * @attr name com.brarefen.im:zOrderOnTop
		 */
		public static final int MapAttrs_zOrderOnTop = 14;
		public static final int[] StateButton = { 2130772010, 2130772011, 2130772012, 2130772013 };
		public static final int StateButton_dgts__StateButtonStyle = 3;
		public static final int StateButton_finishStateText = 0;
		public static final int StateButton_progressStateText = 1;
		public static final int StateButton_startStateText = 2;
		public static final int[] SwipeBackLayout = { 2130772014, 2130772015, 2130772016, 2130772017, 2130772018 };
		public static final int SwipeBackLayout_edge_flag = 1;
		public static final int SwipeBackLayout_edge_size = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#shadow_bottom}
		 * attribute's value can be found in the {@link #SwipeBackLayout} array.
		 *
		 * @attr name com.brarefen.im:shadow_bottom
		 */
		public static final int SwipeBackLayout_shadow_bottom = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#shadow_left}
		 * attribute's value can be found in the {@link #SwipeBackLayout} array.
		 *
		 * @attr name com.brarefen.im:shadow_left
		 */
		public static final int SwipeBackLayout_shadow_left = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#shadow_right}
		 * attribute's value can be found in the {@link #SwipeBackLayout} array.
		 *
		 * @attr name com.brarefen.im:shadow_right
		 */
		public static final int SwipeBackLayout_shadow_right = 3;
		public static final int[] com_facebook_friend_picker_fragment = { 2130772019 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#multi_select}
		 * attribute's value can be found in the {@link #com_facebook_friend_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:multi_select
		 */
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		public static final int[] com_facebook_like_view = { 2130772020, 2130772021, 2130772022, 2130772023, 2130772024 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#auxiliary_view_position}
		 * attribute's value can be found in the {@link #com_facebook_like_view} array.
		 *
		 * @attr name com.brarefen.im:auxiliary_view_position
		 */
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#foreground_color}
		 * attribute's value can be found in the {@link #com_facebook_like_view} array.
		 *
		 * @attr name com.brarefen.im:foreground_color
		 */
		public static final int com_facebook_like_view_foreground_color = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#horizontal_alignment}
		 * attribute's value can be found in the {@link #com_facebook_like_view} array.
		 *
		 * @attr name com.brarefen.im:horizontal_alignment
		 */
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#object_id}
		 * attribute's value can be found in the {@link #com_facebook_like_view} array.
		 *
		 * @attr name com.brarefen.im:object_id
		 */
		public static final int com_facebook_like_view_object_id = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#style}
		 * attribute's value can be found in the {@link #com_facebook_like_view} array.
		 *
		 * @attr name com.brarefen.im:style
		 */
		public static final int com_facebook_like_view_style = 2;
		public static final int[] com_facebook_login_view = { 2130772025, 2130772026, 2130772027, 2130772028 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#confirm_logout}
		 * attribute's value can be found in the {@link #com_facebook_login_view} array.
		 *
		 * @attr name com.brarefen.im:confirm_logout
		 */
		public static final int com_facebook_login_view_confirm_logout = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#fetch_user_info}
		 * attribute's value can be found in the {@link #com_facebook_login_view} array.
		 *
		 * @attr name com.brarefen.im:fetch_user_info
		 */
		public static final int com_facebook_login_view_fetch_user_info = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#login_text}
		 * attribute's value can be found in the {@link #com_facebook_login_view} array.
		 *
		 * @attr name com.brarefen.im:login_text
		 */
		public static final int com_facebook_login_view_login_text = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#logout_text}
		 * attribute's value can be found in the {@link #com_facebook_login_view} array.
		 *
		 * @attr name com.brarefen.im:logout_text
		 */
		public static final int com_facebook_login_view_logout_text = 3;
		public static final int[] com_facebook_picker_fragment = { 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#done_button_background}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:done_button_background
		 */
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#done_button_text}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:done_button_text
		 */
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#extra_fields}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:extra_fields
		 */
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#show_pictures}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:show_pictures
		 */
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#show_title_bar}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:show_title_bar
		 */
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#title_bar_background}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:title_bar_background
		 */
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#title_text}
		 * attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:title_text
		 */
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int[] com_facebook_place_picker_fragment = { 2130772036, 2130772037, 2130772038, 2130772039 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#radius_in_meters}
		 * attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:radius_in_meters
		 */
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#results_limit}
		 * attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:results_limit
		 */
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#search_text}
		 * attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:search_text
		 */
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#show_search_box}
		 * attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
		 *
		 * @attr name com.brarefen.im:show_search_box
		 */
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		public static final int[] com_facebook_profile_picture_view = { 2130772040, 2130772041 };
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#is_cropped}
		 * attribute's value can be found in the {@link #com_facebook_profile_picture_view} array.
		 *
		 * @attr name com.brarefen.im:is_cropped
		 */
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.brarefen.im.R.attr#preset_size}
		 * attribute's value can be found in the {@link #com_facebook_profile_picture_view} array.
		 *
		 * @attr name com.brarefen.im:preset_size
		 */
		public static final int com_facebook_profile_picture_view_preset_size = 0;
		public static final int[] tw__AspectRatioImageView = { 2130772042, 2130772043 };
		public static final int tw__AspectRatioImageView_tw__image_aspect_ratio = 0;
		public static final int tw__AspectRatioImageView_tw__image_dimension_to_adjust = 1;
		/**
		 * Attributes used to create a TweetView.
		 * 
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #tw__TweetView_tw__tweet_id tw__tweet_id}</code></td><td></td></tr>
		 * <tr><td><code>{@link #tw__TweetView_tw__container_bg_color tw__container_bg_color}</code></td><td></td></tr>
		 * <tr><td><code>{@link #tw__TweetView_tw__primary_text_color tw__primary_text_color}</code></td><td></td></tr>
		 * <tr><td><code>{@link #tw__TweetView_tw__action_color tw__action_color}</code></td><td></td></tr>
		 * </table>
		 * @see #tw__TweetView_tw__action_color
		 * @see #tw__TweetView_tw__container_bg_color
		 * @see #tw__TweetView_tw__primary_text_color
		 * @see #tw__TweetView_tw__tweet_id
		 */
		public static final int[] tw__TweetView = { 2130772044, 2130772045, 2130772046, 2130772047 };
		public static final int tw__TweetView_tw__action_color = 3;
		public static final int tw__TweetView_tw__container_bg_color = 1;
		public static final int tw__TweetView_tw__primary_text_color = 2;
		public static final int tw__TweetView_tw__tweet_id = 0;
	};
	public static final class xml {
		public static final int provider_paths=2131034112;
	};
	public static final class style {
		public static final int AppSettingsTheme=2131492864;
		public static final int AppTheme=2131492867;
		public static final int AppThemeLight=2131492868;
		public static final int AppTheme_Translucent=2131492875;
		public static final int BlueButton=2131492879;
		public static final int BlueButtonText=2131492880;
		public static final int DarkOnWhiteRobotoLight_label=2131492869;
		public static final int DarkOnWhite_label=2131492881;
		public static final int DialogActivity=2131492882;
		public static final int DialogThemeLight=2131492870;
		public static final int Digits_default=2131492865;
		public static final int FastMessagesTheme=2131492883;
		public static final int GreenButton=2131492884;
		public static final int HoloDarkEditText=2131492885;
		public static final int HoloDarkSpinner=2131492886;
		public static final int HoloLightButton=2131492887;
		public static final int HoloLightCheckBox=2131492888;
		public static final int HoloLightEditText=2131492889;
		public static final int HoloLightGridView=2131492890;
		public static final int HoloLightListView=2131492891;
		public static final int HoloLightRadioButton=2131492892;
		public static final int HoloLightScrollView=2131492893;
		public static final int HoloLightSpinner=2131492894;
		public static final int LaunchActivityTheme=2131492895;
		public static final int LightBlueButton=2131492896;
		public static final int LightEditText=2131492897;
		public static final int MapsTheme=2131492876;
		public static final int ProfileVCardTheme=2131492898;
		public static final int RedButton=2131492899;
		public static final int Simple_label=2131492900;
		public static final int SplashTheme=2131492901;
		public static final int SplashWindowAnimation=2131492902;
		public static final int SwipeBackLayout=2131492903;
		public static final int Theme_IAPTheme=2131492904;
		public static final int UpdateDialogTheme=2131492905;
		public static final int VoidBlueButton=2131492906;
		public static final int VoidLightBlueButton=2131492907;
		public static final int VoidWhiteButton=2131492908;
		public static final int WhiteButton=2131492909;
		public static final int WindowAnimation=2131492910;
		public static final int com_facebook_loginview_default_style=2131492911;
		public static final int com_facebook_loginview_silver_style=2131492912;
		public static final int dgts__ButtonText=2131492913;
		public static final int dgts__Container=2131492914;
		public static final int dgts__Terms=2131492915;
		public static final int dgts__Title=2131492916;
		public static final int ft_AboutCopyright_label=2131492917;
		public static final int ft_AboutVersion_label=2131492918;
		public static final int ft_ActionBarSubtitle_label=2131492919;
		public static final int ft_ActionBarTitle_label=2131492920;
		public static final int ft_ActionBar_label=2131492921;
		public static final int ft_AttachItem_label=2131492922;
		public static final int ft_BottomPanel_label=2131492923;
		public static final int ft_BubbleCounter_label=2131492924;
		public static final int ft_ChatBottomButton=2131492925;
		public static final int ft_ChatBottomInput=2131492926;
		public static final int ft_ChatDateMarker_label=2131492927;
		public static final int ft_ChatDeviceLabel_label=2131492928;
		public static final int ft_ChatHistory_label=2131492929;
		public static final int ft_ChatItemTime_label=2131492930;
		public static final int ft_ChatName_label=2131492931;
		public static final int ft_ChatReadedLabel_label=2131492932;
		public static final int ft_ContactName_label=2131492871;
		public static final int ft_ContactStatus_label=2131492872;
		public static final int ft_ContactsSeparator_label=2131492933;
		public static final int ft_DialogButton=2131492934;
		public static final int ft_DialogStyle=2131492935;
		public static final int ft_DialogTitle_label=2131492936;
		public static final int ft_Gray_label=2131492937;
		public static final int ft_HoloSeparator_label=2131492938;
		public static final int ft_InChatButton=2131492939;
		public static final int ft_IncomingContactInfo_label=2131492940;
		public static final int ft_IncomingFileName_label=2131492941;
		public static final int ft_IndProgressBar=2131492942;
		public static final int ft_IndProgressBarInverse=2131492943;
		public static final int ft_MenuItemName_label=2131492944;
		public static final int ft_MessageBubbleRootStyle=2131492945;
		public static final int ft_MessageState=2131492946;
		public static final int ft_MucUser_label=2131492947;
		public static final int ft_NoBorderDialogStyle=2131492948;
		public static final int ft_NotifcationDesc_label=2131492877;
		public static final int ft_NotifcationTitle_label=2131492878;
		public static final int ft_OutgoingContactInfo_label=2131492949;
		public static final int ft_OutgoingFileName_label=2131492950;
		public static final int ft_ProgressBar=2131492951;
		public static final int ft_SearchBarEditText=2131492952;
		public static final int ft_SettingsActionBar=2131492866;
		public static final int ft_StatusDialog_label=2131492953;
		public static final int ft_StatusIcon=2131492954;
		public static final int ft_TextMessageAuthor_label=2131492955;
		public static final int ft_TextMessageText_label=2131492956;
		public static final int ft_TextMessageTime_label=2131492873;
		public static final int ft_TransferDesc_label=2131492957;
		public static final int ft_TransferTitle_label=2131492958;
		public static final int ft_TransferUnderIcon_label=2131492959;
		public static final int ft_UnreadedCount_label=2131492960;
		public static final int ft_WhiteOnDarkRobotoLight_label=2131492874;
		public static final int ft_WhiteOnDark_label=2131492961;
		public static final int tooltip_bubble_text=2131492962;
		public static final int tw__AttributionText=2131492963;
		public static final int tw__Button=2131492964;
		public static final int tw__ButtonBar=2131492966;
		public static final int tw__Button_Light=2131492965;
		public static final int tw__CompactAttributionLine=2131492967;
		public static final int tw__CompactTweetContainer=2131492968;
		public static final int tw__Permission_Container=2131492969;
		public static final int tw__Permission_Description=2131492970;
		public static final int tw__Permission_Title=2131492971;
		public static final int tw__TweetAction=2131492972;
		public static final int tw__TweetAvatar=2131492973;
		public static final int tw__TweetAvatar_Compact=2131492974;
		public static final int tw__TweetContainer=2131492975;
		public static final int tw__TweetDarkStyle=2131492976;
		public static final int tw__TweetFillWidth=2131492977;
		public static final int tw__TweetFullName=2131492978;
		public static final int tw__TweetFullName_Compact=2131492979;
		public static final int tw__TweetLightStyle=2131492980;
		public static final int tw__TweetMedia=2131492981;
		public static final int tw__TweetMedia_Compact=2131492982;
		public static final int tw__TweetRetweetedBy=2131492983;
		public static final int tw__TweetRetweetedBy_Compact=2131492984;
		public static final int tw__TweetScreenName=2131492985;
		public static final int tw__TweetScreenName_Compact=2131492986;
		public static final int tw__TweetShare=2131492987;
		public static final int tw__TweetText=2131492988;
		public static final int tw__TweetText_Compact=2131492989;
		public static final int tw__TweetTimestamp=2131492990;
		public static final int tw__TweetTimestamp_Compact=2131492991;
		public static final int tw__TweetVerifiedCheck=2131492992;
		public static final int tw__TwitterLogo=2131492993;
		public static final int tw__TwitterLogo_Compact=2131492994;
	};
	public static final class string {
		public static final int accept=2131165797;
		public static final int app_name=2131165798;
		public static final int app_version=2131165215;
		public static final int app_version_sys=2131165799;
		public static final int com_facebook_choose_friends=2131165687;
		public static final int com_facebook_dialogloginactivity_ok_button=2131165688;
		public static final int com_facebook_image_download_unknown_error=2131165689;
		public static final int com_facebook_internet_permission_error_message=2131165690;
		public static final int com_facebook_internet_permission_error_title=2131165691;
		public static final int com_facebook_like_button_liked=2131165800;
		public static final int com_facebook_like_button_not_liked=2131165801;
		public static final int com_facebook_loading=2131165692;
		public static final int com_facebook_loginview_cancel_action=2131165693;
		public static final int com_facebook_loginview_log_in_button=2131165694;
		public static final int com_facebook_loginview_log_out_action=2131165695;
		public static final int com_facebook_loginview_log_out_button=2131165696;
		public static final int com_facebook_loginview_logged_in_as=2131165697;
		public static final int com_facebook_loginview_logged_in_using_facebook=2131165698;
		public static final int com_facebook_logo_content_description=2131165699;
		public static final int com_facebook_nearby=2131165700;
		public static final int com_facebook_picker_done_button_text=2131165701;
		public static final int com_facebook_placepicker_subtitle_catetory_only_format=2131165702;
		public static final int com_facebook_placepicker_subtitle_format=2131165703;
		public static final int com_facebook_placepicker_subtitle_were_here_only_format=2131165704;
		public static final int com_facebook_requesterror_password_changed=2131165705;
		public static final int com_facebook_requesterror_permissions=2131165706;
		public static final int com_facebook_requesterror_reconnect=2131165707;
		public static final int com_facebook_requesterror_relogin=2131165708;
		public static final int com_facebook_requesterror_web_login=2131165709;
		public static final int com_facebook_tooltip_default=2131165802;
		public static final int com_facebook_usersettingsfragment_log_in_button=2131165710;
		public static final int com_facebook_usersettingsfragment_logged_in=2131165711;
		public static final int com_facebook_usersettingsfragment_not_logged_in=2131165712;
		public static final int common_android_wear_notification_needs_update_text=2131165184;
		public static final int common_android_wear_update_text=2131165185;
		public static final int common_android_wear_update_title=2131165186;
		public static final int common_google_play_services_enable_button=2131165187;
		public static final int common_google_play_services_enable_text=2131165188;
		public static final int common_google_play_services_enable_title=2131165189;
		public static final int common_google_play_services_error_notification_requested_by_msg=2131165190;
		public static final int common_google_play_services_install_button=2131165191;
		public static final int common_google_play_services_install_text_phone=2131165192;
		public static final int common_google_play_services_install_text_tablet=2131165193;
		public static final int common_google_play_services_install_title=2131165194;
		public static final int common_google_play_services_invalid_account_text=2131165195;
		public static final int common_google_play_services_invalid_account_title=2131165196;
		public static final int common_google_play_services_needs_enabling_title=2131165197;
		public static final int common_google_play_services_network_error_text=2131165198;
		public static final int common_google_play_services_network_error_title=2131165199;
		public static final int common_google_play_services_notification_needs_installation_title=2131165200;
		public static final int common_google_play_services_notification_needs_update_title=2131165201;
		public static final int common_google_play_services_notification_ticker=2131165202;
		public static final int common_google_play_services_sign_in_failed_text=2131165203;
		public static final int common_google_play_services_sign_in_failed_title=2131165204;
		public static final int common_google_play_services_unknown_issue=2131165205;
		public static final int common_google_play_services_unsupported_text=2131165206;
		public static final int common_google_play_services_unsupported_title=2131165207;
		public static final int common_google_play_services_update_button=2131165208;
		public static final int common_google_play_services_update_text=2131165209;
		public static final int common_google_play_services_update_title=2131165210;
		public static final int common_open_on_phone=2131165211;
		public static final int common_signin_button_text=2131165212;
		public static final int common_signin_button_text_long=2131165213;
		public static final int commono_google_play_services_api_unavailable_text=2131165214;
		public static final int create_calendar_message=2131165803;
		public static final int create_calendar_title=2131165804;
		public static final int decline=2131165805;
		public static final int dgts__associated_with_twitter_error=2131165806;
		public static final int dgts__associated_with_twitter_error_alternative=2131165807;
		public static final int dgts__cancel=2131165216;
		public static final int dgts__communication_error=2131165217;
		public static final int dgts__confirmation_code=2131165218;
		public static final int dgts__confirmation_edit_hint=2131165219;
		public static final int dgts__confirmation_error=2131165220;
		public static final int dgts__confirmation_error_alternative=2131165221;
		public static final int dgts__confirmation_expired=2131165222;
		public static final int dgts__confirmation_send_text=2131165223;
		public static final int dgts__confirmation_sending_text=2131165224;
		public static final int dgts__confirmation_sent_text=2131165225;
		public static final int dgts__confirmation_sms=2131165226;
		public static final int dgts__country_spinner_format=2131165808;
		public static final int dgts__create_account_text=2131165227;
		public static final int dgts__creating_account_text=2131165228;
		public static final int dgts__digits_logo_desc=2131165809;
		public static final int dgts__digits_logo_name_desc=2131165810;
		public static final int dgts__dismiss=2131165229;
		public static final int dgts__find_your_friends=2131165230;
		public static final int dgts__image_header_description=2131165231;
		public static final int dgts__login_digits_text=2131165232;
		public static final int dgts__network_error=2131165233;
		public static final int dgts__not_now=2131165234;
		public static final int dgts__okay=2131165235;
		public static final int dgts__phone_number_edit_hint=2131165236;
		public static final int dgts__phone_number_text=2131165237;
		public static final int dgts__pin_code_verification_title=2131165811;
		public static final int dgts__resend=2131165238;
		public static final int dgts__resend_confirmation_text=2131165239;
		public static final int dgts__sign_in=2131165240;
		public static final int dgts__sign_in_error=2131165241;
		public static final int dgts__sign_in_twitter=2131165242;
		public static final int dgts__signing_in=2131165243;
		public static final int dgts__success_desc=2131165244;
		public static final int dgts__terms_text=2131165245;
		public static final int dgts__terms_text_create=2131165246;
		public static final int dgts__terms_text_create_app=2131165247;
		public static final int dgts__try_again=2131165248;
		public static final int dgts__try_again_confirmation=2131165249;
		public static final int dgts__try_again_phone_number=2131165250;
		public static final int dgts__try_another_phone=2131165251;
		public static final int dgts__upload_contacts=2131165252;
		public static final int dgts__verification_code=2131165812;
		public static final int dgts_pin_code_terms=2131165813;
		public static final int dgts_verify=2131165814;
		public static final int dgts_verifying=2131165815;
		public static final int facebook_app_id=2131165816;
		public static final int ft_4talk_testing_category=2131165253;
		public static final int ft_account_remove_new=2131165254;
		public static final int ft_account_settings_remove_all_history=2131165255;
		public static final int ft_account_window_account_control=2131165256;
		public static final int ft_account_window_change_account_confirm=2131165257;
		public static final int ft_account_window_delete_account_confirm=2131165258;
		public static final int ft_account_window_delete_account_confirm_check=2131165259;
		public static final int ft_account_window_logout=2131165260;
		public static final int ft_account_window_my_phone=2131165261;
		public static final int ft_account_window_remove=2131165262;
		public static final int ft_actual_country_codes_asset_localized=2131165263;
		public static final int ft_add_content_attach_audio=2131165264;
		public static final int ft_add_content_attach_contact=2131165265;
		public static final int ft_add_content_attach_file=2131165266;
		public static final int ft_add_content_attach_location=2131165267;
		public static final int ft_add_content_attach_photo=2131165268;
		public static final int ft_add_content_attach_picture=2131165269;
		public static final int ft_add_content_attach_sticker=2131165270;
		public static final int ft_add_content_attach_video=2131165271;
		public static final int ft_add_content_overlay_add_image=2131165272;
		public static final int ft_add_content_overlay_invalid_file_error=2131165273;
		public static final int ft_add_content_overlay_invalid_multiple_files_error=2131165713;
		public static final int ft_audio_panel_retry=2131165274;
		public static final int ft_audio_panel_send=2131165275;
		public static final int ft_audio_recording_canceled=2131165276;
		public static final int ft_audio_recording_recorded_title=2131165277;
		public static final int ft_audio_recording_recorded_too_small=2131165278;
		public static final int ft_audio_recording_recording_title=2131165279;
		public static final int ft_audio_recording_standby_title=2131165280;
		public static final int ft_autodownload_images=2131165281;
        public static final int ft_splash_screen_page_1_title = 0x7f07017f;
        public static final int ft_splash_screen_page_2_desc = 0x7f070180;
        public static final int ft_splash_screen_page_2_title = 0x7f070181;
        public static final int ft_splash_screen_page_3_desc = 0x7f070182;
        public static final int ft_splash_screen_page_3_title = 0x7f070183;
        public static final int ft_splash_screen_page_4_desc = 0x7f070184;
        public static final int ft_splash_screen_page_4_title = 0x7f070185;
        public static final int ft_splash_screen_page_5_desc = 0x7f070186;
        public static final int ft_splash_screen_page_5_title = 0x7f070187;
        public static final int ft_status_away = 0x7f070188;
        public static final int ft_status_connecting = 0x7f070189;
        public static final int ft_status_fragment_change_status = 0x7f07018a;
        public static final int ft_status_fragment_change_status_err1 = 0x7f07018b;
        public static final int ft_status_fragment_change_status_err2 = 0x7f07018c;
        public static final int ft_status_fragment_current_status_separator = 0x7f07018d;
        public static final int ft_status_fragment_disable_status_text = 0x7f07018e;
        public static final int ft_status_fragment_status_text_builtin1 = 0x7f07018f;
        public static final int ft_status_fragment_status_text_builtin10 = 0x7f070190;
        public static final int ft_status_fragment_status_text_builtin11 = 0x7f070191;
        public static final int ft_status_fragment_status_text_builtin2 = 0x7f070192;
        public static final int ft_status_fragment_status_text_builtin3 = 0x7f070193;
        public static final int ft_status_fragment_status_text_builtin4 = 0x7f070194;
        public static final int ft_status_fragment_status_text_builtin5 = 0x7f070195;
        public static final int ft_status_fragment_status_text_builtin6 = 0x7f070196;
        public static final int ft_status_fragment_status_text_builtin7 = 0x7f070197;
        public static final int ft_status_fragment_status_text_builtin8 = 0x7f070198;
        public static final int ft_status_fragment_status_text_builtin9 = 0x7f070199;
        public static final int ft_status_fragment_status_text_separator = 0x7f07019a;
        public static final int ft_status_fragment_title = 0x7f07019b;
        public static final int ft_status_invisible = 0x7f07019c;
        public static final int ft_status_occupied = 0x7f07019d;
        public static final int ft_status_offline = 0x7f07019e;
        public static final int ft_status_offline_label_chat_1 = 0x7f07019f;
        public static final int ft_status_offline_label_chat_2 = 0x7f0701a0;
        public static final int ft_status_offline_label_chat_3 = 0x7f0701a1;
        public static final int ft_status_offline_label_contacts_1 = 0x7f0701a2;
        public static final int ft_status_offline_label_contacts_2 = 0x7f0701a3;
        public static final int ft_status_offline_label_contacts_3 = 0x7f0701a4;
        public static final int ft_status_offline_label_contacts_4 = 0x7f0701a5;
        public static final int ft_status_online = 0x7f0701a6;
        public static final int ft_stickers_active_category = 0x7f070237;
        public static final int ft_stickers_counter_int = 0x7f0702a6;
        public static final int ft_stickers_free_item = 0x7f070238;
        public static final int ft_stickers_hidden_category = 0x7f070239;
        public static final int ft_stickers_mystickers_title = 0x7f07023a;
        public static final int ft_stickers_preview_url_error = 0x7f07023b;
        public static final int ft_stickers_social_close_button = 0x7f07023c;
        public static final int ft_stickers_social_error = 0x7f07023d;
        public static final int ft_stickers_social_error1 = 0x7f07023e;
        public static final int ft_stickers_social_get_button = 0x7f07023f;
        public static final int ft_stickers_social_get_message = 0x7f070240;
        public static final int ft_stickers_social_get_result_message = 0x7f070241;
        public static final int ft_stickers_social_get_result_title = 0x7f070242;
        public static final int ft_stickers_social_get_title = 0x7f070243;
        public static final int ft_stickers_social_in_progress = 0x7f070244;
        public static final int ft_stickers_social_rate_cancel = 0x7f070245;
        public static final int ft_stickers_social_rate_message = 0x7f070246;
        public static final int ft_stickers_social_rate_ok = 0x7f070247;
        public static final int ft_stickers_social_share = 0x7f070248;
        public static final int ft_stickers_social_tell_friends_message = 0x7f070249;
        public static final int ft_stickers_social_tell_friends_result_message = 0x7f07024a;
        public static final int ft_stickers_social_tell_friends_result_title = 0x7f07024b;
        public static final int ft_stickers_social_tell_friends_title = 0x7f07024c;
        public static final int ft_stickers_store_title = 0x7f07024d;
        public static final int ft_stickers_title = 0x7f07024e;
        public static final int ft_sys_led_notify_int = 0x7f0702a7;
        public static final int ft_sys_led_notify_int_def = 0x7f0702a8;
        public static final int ft_sys_sound_notify_string = 0x7f0702a9;
        public static final int ft_sys_sound_notify_string_def = 0x7f0702aa;
        public static final int ft_sys_vibro_notify_bool = 0x7f0702ab;
        public static final int ft_system_notify_category = 0x7f0701a7;
        public static final int ft_time_in_prev_week_category = 0x7f0701a8;
        public static final int ft_time_in_this_week_category = 0x7f0701a9;
        public static final int ft_time_old_data_category = 0x7f0701aa;
        public static final int ft_time_today_category = 0x7f0701ab;
        public static final int ft_time_yesterday_category = 0x7f0701ac;
        public static final int ft_transfering_aborted = 0x7f0701ad;
        public static final int ft_transfering_cancel = 0x7f0701ae;
        public static final int ft_transfering_contact_details = 0x7f0701af;
        public static final int ft_transfering_contact_hint = 0x7f0701b0;
        public static final int ft_transfering_contact_in_hint = 0x7f0701b1;
        public static final int ft_transfering_contact_out_hint = 0x7f0701b2;
        public static final int ft_transfering_donwload_contact_duplicate = 0x7f0701b3;
        public static final int ft_transfering_donwload_contact_success = 0x7f0701b4;
        public static final int ft_transfering_donwload_contact_success_title = 0x7f0701b5;
        public static final int ft_transfering_download = 0x7f0701b6;
        public static final int ft_transfering_downloading = 0x7f0701b7;
        public static final int ft_transfering_error = 0x7f0701b8;
        public static final int ft_transfering_file_hint = 0x7f0701b9;
        public static final int ft_transfering_file_in_error = 0x7f0701ba;
        public static final int ft_transfering_file_out_error = 0x7f0701bb;
        public static final int ft_transfering_files_hint = 0x7f0701bc;
        public static final int ft_transfering_image_hint = 0x7f0701bd;
        public static final int ft_transfering_limit_notice = 0x7f0701be;
        public static final int ft_transfering_many_details = 0x7f0701bf;
        public static final int ft_transfering_many_files_details = 0x7f0701c0;
        public static final int ft_transfering_many_files_get_all = 0x7f0701c1;
        public static final int ft_transfering_many_files_in_error = 0x7f0701c2;
        public static final int ft_transfering_many_files_in_label = 0x7f0701c3;
        public static final int ft_transfering_many_files_out_label = 0x7f0701c4;
        public static final int ft_transfering_many_in_hint = 0x7f0701c5;
        public static final int ft_transfering_many_out_hint = 0x7f0701c6;
        public static final int ft_transfering_map_hint = 0x7f0701c7;
        public static final int ft_transfering_open = 0x7f0701c8;
        public static final int ft_transfering_preparing = 0x7f0701c9;
        public static final int ft_transfering_send = 0x7f0701ca;
        public static final int ft_transfering_sending_content = 0x7f0701cb;
        public static final int ft_transfering_sticker_hint = 0x7f07024f;
        public static final int ft_transfering_try_again = 0x7f0701cc;
        public static final int ft_transfering_video_hint = 0x7f0701cd;
        public static final int ft_transfering_view = 0x7f0701ce;
        public static final int ft_transfering_voice_hint = 0x7f0701cf;
        public static final int ft_transfering_voice_in_error = 0x7f0701d0;
        public static final int ft_transfering_voice_out_error = 0x7f0701d1;
        public static final int ft_transfering_voice_player_title = 0x7f0701d2;
        public static final int ft_unlock_by_popup = 0x7f0701d3;
        public static final int ft_unlock_by_popup_bool = 0x7f0702ac;
        public static final int ft_unlock_by_popup_desc = 0x7f0701d4;
        public static final int ft_unsupported_message_text = 0x7f070250;
        public static final int ft_update_dialog_later = 0x7f070251;
        public static final int ft_update_dialog_text = 0x7f070252;
        public static final int ft_update_dialog_title = 0x7f070253;
        public static final int ft_update_dialog_update = 0x7f070254;
        public static final int ft_use_log = 0x7f0701d5;
        public static final int ft_use_log_desc = 0x7f0701d6;
        public static final int ft_use_log_new_bool = 0x7f0702ad;
        public static final int ft_use_voicespeaker_for_records = 0x7f0701d7;
        public static final int ft_use_voicespeaker_for_records_bool = 0x7f0702ae;
        public static final int ft_use_voicespeaker_for_records_desc = 0x7f0701d8;
        public static final int ft_user_info_screen_add_contact = 0x7f0701d9;
        public static final int ft_user_info_screen_contact_added = 0x7f0701da;
        public static final int ft_user_info_screen_contact_updated = 0x7f0701db;
        public static final int ft_user_info_screen_emails_category = 0x7f0701dc;
        public static final int ft_user_info_screen_invite_text = 0x7f0701dd;
        public static final int ft_user_info_screen_phone_type_home = 0x7f0701de;
        public static final int ft_user_info_screen_phone_type_mobile = 0x7f0701df;
        public static final int ft_user_info_screen_phone_type_other = 0x7f0701e0;
        public static final int ft_user_info_screen_phone_type_work = 0x7f0701e1;
        public static final int ft_user_info_screen_phones_category = 0x7f0701e2;
        public static final int ft_user_info_screen_send_email_title = 0x7f0701e3;
        public static final int ft_user_info_screen_title = 0x7f0701e4;
        public static final int ft_user_info_window_add_friend = 0x7f070255;
        public static final int ft_user_info_window_cancel_request = 0x7f070256;
        public static final int ft_user_info_window_request_sent = 0x7f070257;
        public static final int ft_vibro_notify = 0x7f0701e5;
        public static final int ft_vibro_notify_bool = 0x7f0702af;
        public static final int ft_vibro_vm_notify_bool = 0x7f0702b0;
        public static final int ft_video_name_generator_prefix = 0x7f0701e6;
        public static final int ft_view_inchat_media = 0x7f070258;
        public static final int ft_voice_name_generator_prefix = 0x7f0701e7;
        public static final int ft_warning_dialog_title = 0x7f0701e8;
        public static final int ft_yes = 0x7f0701e9;
        public static final int ft_you_have_new_messages = 0x7f070259;
        public static final int kit_name = 0x7f0702b1;
        public static final int missing_optional_permissions = 0x7f07025a;
        public static final int missing_required_permissions = 0x7f07025b;
        public static final int store_picture_message = 0x7f0702b2;
        public static final int store_picture_title = 0x7f0702b3;
        public static final int tw__allow_btn_txt = 0x7f0701ea;
        public static final int tw__loading_tweet = 0x7f0701eb;
        public static final int tw__login_btn_txt = 0x7f0701ec;
        public static final int tw__not_now_btn_txt = 0x7f0701ed;
        public static final int tw__relative_date_format_long = 0x7f0701ee;
        public static final int tw__relative_date_format_short = 0x7f0701ef;
        public static final int tw__retweeted_by_format = 0x7f0701f0;
        public static final int tw__share_content_format = 0x7f0701f1;
        public static final int tw__share_email_desc = 0x7f0701f2;
        public static final int tw__share_email_title = 0x7f0701f3;
        public static final int tw__share_subject_format = 0x7f0701f4;
        public static final int tw__share_tweet = 0x7f0701f5;
        public static final int tw__tweet_content_description = 0x7f0701f6;
        public static final int vk_enter_captcha_text = 0x7f07025c;
        public static final int vk_name = 0x7f07025d;
        public static final int vk_new_message_text = 0x7f07025e;
        public static final int vk_new_post_settings = 0x7f07025f;
        public static final int vk_retry = 0x7f070260;
        public static final int vk_send = 0x7f070261;
        public static final int vk_share = 0x7f070262;
        public static final int ft_call_warning = 0x7f070062;
        public static final int ft_cancel = 0x7f070063;
        public static final int ft_chat_fragment_edit_history = 0x7f070064;
        public static final int ft_chat_fragment_edit_history_confirm = 0x7f070065;
        public static final int ft_chat_fragment_from_visible = 0x7f070066;
        public static final int ft_chat_fragment_to_visible = 0x7f070067;
        public static final int ft_chat_fragment_user_info = 0x7f070068;
        public static final int ft_chat_invite_to_muc = 0x7f070069;
        public static final int ft_chat_readed_notify = 0x7f07006a;
        public static final int ft_chat_remove_all_data = 0x7f07006b;
        public static final int ft_chat_sent_from_mobile = 0x7f07006c;
        public static final int ft_chat_sent_from_pc = 0x7f07006d;
        public static final int ft_chat_sent_from_tablet = 0x7f07006e;
        public static final int ft_chats_add_to_favorites = 0x7f07006f;
        public static final int ft_chats_category_favorites = 0x7f070070;
        public static final int ft_chats_category_recent = 0x7f070071;
        public static final int ft_chats_fragment_chat_menu_title = 0x7f070072;
        public static final int ft_chats_fragment_no_chats_hint = 0x7f070073;
        public static final int ft_chats_fragment_no_favorites_hint = 0x7f070074;
        public static final int ft_chats_remove_from_favorites = 0x7f070075;
        public static final int ft_chats_section = 0x7f070076;
        public static final int ft_chats_section_new = 0x7f070077;
        public static final int ft_connectivity_status_label = 0x7f070078;
        public static final int ft_contact_operation_add_to_ignore = 0x7f070079;
        public static final int ft_contact_operation_add_to_visible = 0x7f07007a;
        public static final int ft_contact_operation_rem_from_ignore = 0x7f07007b;
        public static final int ft_contact_operation_rem_from_visible = 0x7f07007c;
        public static final int ft_contact_operation_show_info = 0x7f07007d;
        public static final int ft_contacts_all_section = 0x7f07007e;
        public static final int ft_contacts_all_section_new = 0x7f07007f;
        public static final int ft_contacts_online_section = 0x7f070080;
        public static final int ft_contacts_online_section_new = 0x7f070081;
        public static final int ft_copy_content_link = 0x7f070082;
        public static final int ft_create_muc_window_participants_category = 0x7f070083;
        public static final int ft_create_muc_window_search_category = 0x7f070084;
        public static final int ft_create_muc_window_search_hint = 0x7f070085;
        public static final int ft_device_activated = 0x7f070086;
        public static final int ft_device_deactivated = 0x7f070087;
        public static final int ft_device_info_screen_deactivation_confirm = 0x7f070088;
        public static final int ft_device_info_screen_deactivation_failed = 0x7f070089;
        public static final int ft_device_info_screen_deactivation_success = 0x7f07008a;
        public static final int ft_edit_contact = 0x7f07008b;
        public static final int ft_empty_name = 0x7f07008c;
        public static final int ft_error = 0x7f07008d;
        public static final int ft_error_activity_not_found = 0x7f07008e;
        public static final int ft_error_internet_is_unavailable = 0x7f07008f;
        public static final int ft_error_invalid_pin_code = 0x7f070090;
        public static final int ft_error_invalid_sms_code = 0x7f070091;
        public static final int ft_error_invalid_sms_code_new = 0x7f070092;
        public static final int ft_error_invite_empty_code = 0x7f070093;
        public static final int ft_error_invite_invalid_code = 0x7f070094;
        public static final int ft_error_muc_must_be_connected = 0x7f070095;
        public static final int ft_error_phone_register_invalid_phone = 0x7f070096;
        public static final int ft_error_save_data_error_retry = 0x7f070097;
        public static final int ft_error_server_404 = 0x7f070098;
        public static final int ft_error_server_500 = 0x7f070099;
        public static final int ft_error_server_unavailable = 0x7f07009a;
        public static final int ft_error_there_is_no_app_for_file = 0x7f07009b;
        public static final int ft_error_unknown_error = 0x7f07009c;
        public static final int ft_error_user_info_google_plus_not_installed = 0x7f07009d;
        public static final int ft_error_user_info_twitter_not_installed = 0x7f07009e;
        public static final int ft_error_user_info_you_must_specify_name_surname = 0x7f07009f;
        public static final int ft_error_wrong_auth_key = 0x7f0700a0;
        public static final int ft_error_wrong_auth_key_title = 0x7f0700a1;
        public static final int ft_file_select_item_dir_hint = 0x7f0700a2;
        public static final int ft_font_size = 0x7f0700a3;
        public static final int ft_forward_content_to_chat = 0x7f0700a4;
        public static final int ft_forward_content_to_conversation = 0x7f0700a5;
        public static final int ft_friend_joined_hint = 0x7f0700a6;
        public static final int ft_friend_request_notify_desc = 0x7f0700a7;
        public static final int ft_friends_requests_screen_additional_section = 0x7f0700a8;
        public static final int ft_gallery_album_images_count = 0x7f0700a9;
        public static final int ft_gallery_send_button = 0x7f0700aa;
        public static final int ft_gallery_show_image_in_gallery_failed = 0x7f0700ab;
        public static final int ft_gallery_title = 0x7f0700ac;
        public static final int ft_history_removal_error = 0x7f0700ad;
        public static final int ft_i_am_for_chat = 0x7f0700ae;
        public static final int ft_inchat_viewer_counter = 0x7f0700af;
        public static final int ft_inchat_viewer_grid_title = 0x7f0700b0;
        public static final int ft_invite_email = 0x7f0700b1;
        public static final int ft_invite_text = 0x7f0700b2;
        public static final int ft_invite_text_short = 0x7f0700b3;
        public static final int ft_invite_text_stickers_twitter = 0x7f0700b4;
        public static final int ft_invite_text_stickers_twitter_purchased = 0x7f0700b5;
        public static final int ft_invite_window_invite_btn = 0x7f0700b6;
        public static final int ft_lock_codes_dont_match = 0x7f0700b7;
        public static final int ft_lock_confirm_new_code = 0x7f0700b8;
        public static final int ft_lock_enter_current_code = 0x7f0700b9;
        public static final int ft_lock_enter_new_code = 0x7f0700ba;
        public static final int ft_lock_enter_pin_code = 0x7f0700bb;
        public static final int ft_lock_regain_access_info = 0x7f0700bc;
        public static final int ft_lock_when_open = 0x7f0700bd;
        public static final int ft_login_screen_ime_enter_label = 0x7f0700be;
        public static final int ft_login_screen_phone_confirmation_cancel = 0x7f0700bf;
        public static final int ft_login_screen_phone_confirmation_ok = 0x7f0700c0;
        public static final int ft_main_menu_quit = 0x7f0700c1;
        public static final int ft_map_bubble_raw_position_desc = 0x7f0700c2;
        public static final int ft_map_bubble_raw_position_title = 0x7f0700c3;
        public static final int ft_map_location_not_detected = 0x7f0700c4;
        public static final int ft_map_location_not_present = 0x7f0700c5;
        public static final int ft_map_window_title = 0x7f0700c6;
        public static final int ft_message_operation_copy = 0x7f0700c7;
        public static final int ft_message_operation_delete = 0x7f0700c8;
        public static final int ft_message_operation_forward = 0x7f0700c9;
        public static final int ft_message_operation_quote = 0x7f0700ca;
        public static final int ft_message_type_simple_text = 0x7f0700cb;
        public static final int ft_mic_is_unavailable = 0x7f0700cc;
        public static final int ft_muc_create_name_template = 0x7f0700cd;
        public static final int ft_muc_event_1 = 0x7f0700ce;
        public static final int ft_muc_event_2 = 0x7f0700cf;
        public static final int ft_muc_event_3 = 0x7f0700d0;
        public static final int ft_muc_fragment_invite = 0x7f0700d1;
        public static final int ft_muc_fragment_muc_users = 0x7f0700d2;
        public static final int ft_muc_fragment_set_theme = 0x7f0700d3;
        public static final int ft_muc_fragment_set_theme_error = 0x7f0700d4;
        public static final int ft_muc_invited_notify = 0x7f0700d5;
        public static final int ft_muc_leave = 0x7f0700d6;
        public static final int ft_muc_remove_all_data = 0x7f0700d7;
        public static final int ft_muc_remove_confirmation = 0x7f0700d8;
        public static final int ft_muc_room_create_error1 = 0x7f0700d9;
        public static final int ft_muc_room_create_error2 = 0x7f0700da;
        public static final int ft_muc_users_contacts_section = 0x7f0700db;
        public static final int ft_muc_users_limit_reached = 0x7f0700dc;
        public static final int ft_muc_users_request_sent = 0x7f0700dd;
        public static final int ft_muc_users_save_changes = 0x7f0700de;
        public static final int ft_muc_users_users_section = 0x7f0700df;
        public static final int ft_no = 0x7f0700e0;
        public static final int ft_no_apps_for_share = 0x7f0700e1;
        public static final int ft_notify_sound_type_4talk = 0x7f0700e2;
        public static final int ft_notify_sound_type_none = 0x7f0700e3;
        public static final int ft_notify_sound_type_system = 0x7f0700e4;
        public static final int ft_ok = 0x7f0700e5;
        public static final int ft_old_ver_warn_market_error = 0x7f0700e6;
        public static final int ft_profile_fragment_intive_dialog_title = 0x7f0700e7;
        public static final int ft_profile_info_screen_avatar_select_hint = 0x7f0700e8;
        public static final int ft_profile_info_screen_avatar_select_hint_cancel = 0x7f0700e9;
        public static final int ft_profile_info_screen_avatar_select_hint_ok = 0x7f0700ea;
        public static final int ft_profile_info_screen_avatar_service_1 = 0x7f0700eb;
        public static final int ft_profile_info_screen_avatar_service_2 = 0x7f0700ec;
        public static final int ft_profile_info_screen_avatar_services_title_1 = 0x7f0700ed;
        public static final int ft_profile_info_screen_name_invalid_symbols = 0x7f0700ee;
        public static final int ft_profile_info_screen_title = 0x7f0700ef;
        public static final int ft_progress_please_wait = 0x7f0700f0;
        public static final int ft_quit_dialog_text = 0x7f0700f1;
        public static final int ft_remove_chat_history_warning = 0x7f0700f2;
        public static final int ft_remove_muc_history_warning = 0x7f0700f3;
        public static final int ft_send_sms_warning = 0x7f0700f4;
        public static final int ft_settings_screen_title = 0x7f0700f5;
        public static final int ft_share = 0x7f0700f6;
        public static final int ft_share_content_to_chat = 0x7f0700f7;
        public static final int ft_share_content_to_conversation = 0x7f0700f8;
        public static final int ft_share_internet_error = 0x7f0700f9;
        public static final int ft_silence_setting_disabled = 0x7f0700fa;
        public static final int ft_silence_setting_enabled = 0x7f0700fb;
        public static final int ft_silence_setting_invalid_range_notify = 0x7f0700fc;
        public static final int ft_sms_screen_do_call = 0x7f0700fd;
        public static final int ft_sms_screen_hint_2 = 0x7f0700fe;
        public static final int ft_sms_screen_hint_3 = 0x7f0700ff;
        public static final int ft_sms_screen_hint_4 = 0x7f070100;
        public static final int ft_autodownload_images_bool = 0x7f070279;
        public static final int ft_autodownload_only_via_wifi_bool = 0x7f07027a;
        public static final int ft_avatars_in_chats_bool = 0x7f07027b;
        public static final int ft_avatars_in_roster_bool = 0x7f07027c;
        public static final int ft_compress_images_bool = 0x7f07027d;
        public static final int ft_contacts_led_notify_int = 0x7f07027e;
        public static final int ft_contacts_led_notify_int_def = 0x7f07027f;
        public static final int ft_contacts_naming_int = 0x7f070280;
        public static final int ft_contacts_naming_int_def = 0x7f070281;
        public static final int ft_contacts_sorting_int = 0x7f070282;
        public static final int ft_contacts_sorting_int_def = 0x7f070283;
        public static final int ft_enable_contacts_notifications_bool = 0x7f070284;
        public static final int ft_enable_friend_joined_notification_bool = 0x7f070285;
        public static final int ft_enable_friend_req_notifications_bool = 0x7f070286;
        public static final int ft_enable_muc_notifications_bool = 0x7f070287;
        public static final int ft_enable_notifications_bool = 0x7f070288;
        public static final int ft_enable_notify_in_opened_chat_bool = 0x7f070289;
        public static final int ft_enable_sys_notifications_bool = 0x7f07028a;
        public static final int ft_fast_voice_bool = 0x7f07028b;
        public static final int ft_font_size_float = 0x7f07028c;
        public static final int ft_font_size_float_def = 0x7f07028d;
        public static final int ft_images_show_in_gallery_bool = 0x7f07028e;
        public static final int ft_muc_led_notify_int = 0x7f07028f;
        public static final int ft_muc_led_notify_int_def = 0x7f070290;
        public static final int ft_muc_sound_notify_string = 0x7f070291;
        public static final int ft_muc_sound_notify_string_def = 0x7f070292;
        public static final int ft_muc_vibro_notify_bool = 0x7f070293;
        public static final int ft_privacy_lock_type_int = 0x7f070294;
        public static final int ft_privacy_lock_type_int_def = 0x7f070295;
        public static final int ft_send_by_enter_bool = 0x7f070296;
        public static final int ft_send_message_sound_bool = 0x7f070297;
        public static final int ft_send_typing_notify_bool = 0x7f070298;
        public static final int ft_show_call_warning_bool = 0x7f070299;
        public static final int ft_show_sms_send_warning_bool = 0x7f07029a;
        public static final int ft_silent_mode_settings_complex = 0x7f07029b;
        public static final int ft_silent_mode_settings_complex_def = 0x7f07029c;
        public static final int ft_sound_notify_string = 0x7f07029d;
        public static final int ft_sound_notify_string_def = 0x7f07029e;
	};
	public static final class raw {
        public static final int ft_notify_settings = 0x7f060000;
        public static final int ft_privacy_settings = 0x7f060001;
        public static final int ft_settings = 0x7f060002;
        public static final int gtm_analytics = 0x7f060003;
        public static final int keystore = 0x7f060004;
        public static final int tw__cacerts = 0x7f060005;
	};
	public static final class plurals {
        public static final int tw__time_hours = 0x7f090000;
        public static final int tw__time_mins = 0x7f090001;
        public static final int tw__time_secs = 0x7f090002;
	};
	public static final class layout {
        public static final int com_facebook_friendpickerfragment = 0x7f030000;
        public static final int com_facebook_login_activity_layout = 0x7f030001;
        public static final int com_facebook_picker_activity_circle_row = 0x7f030002;
        public static final int com_facebook_picker_checkbox = 0x7f030003;
        public static final int com_facebook_picker_image = 0x7f030004;
        public static final int com_facebook_picker_list_row = 0x7f030005;
        public static final int com_facebook_picker_list_section_header = 0x7f030006;
        public static final int com_facebook_picker_search_box = 0x7f030007;
        public static final int com_facebook_picker_title_bar = 0x7f030008;
        public static final int com_facebook_picker_title_bar_stub = 0x7f030009;
        public static final int com_facebook_placepickerfragment = 0x7f03000a;
        public static final int com_facebook_placepickerfragment_list_row = 0x7f03000b;
        public static final int com_facebook_search_bar_layout = 0x7f03000c;
        public static final int com_facebook_tooltip_bubble = 0x7f03000d;
        public static final int com_facebook_usersettingsfragment = 0x7f03000e;
        public static final int dgts__activity_confirmation = 0x7f03000f;
        public static final int dgts__activity_contacts = 0x7f030010;
        public static final int dgts__activity_failure = 0x7f030011;
        public static final int dgts__activity_phone_number = 0x7f030012;
        public static final int dgts__activity_pin_code = 0x7f030013;
        public static final int dgts__country_row = 0x7f030014;
        public static final int dgts__state_button = 0x7f030015;
        public static final int ft_action_bar_search = 0x7f030016;
        public static final int ft_add_content_panel = 0x7f030017;
        public static final int ft_attach_item = 0x7f030018;
        public static final int ft_audio_recording_full = 0x7f030019;
        public static final int ft_avatar_preset = 0x7f03001a;
        public static final int ft_avatar_presets = 0x7f03001b;
        public static final int ft_chat_contact_available = 0x7f03001c;
        public static final int ft_chat_date_marker = 0x7f03001d;
        public static final int ft_chat_device_info = 0x7f03001e;
        public static final int ft_chat_fragment_layout = 0x7f03001f;
        public static final int ft_chat_holder_layout = 0x7f030020;
        public static final int ft_chat_item_layout = 0x7f030021;
        public static final int ft_chat_list_bottom_panel = 0x7f030022;
        public static final int ft_chat_more_messages_button = 0x7f030023;
        public static final int ft_chat_readed_message = 0x7f030024;
        public static final int ft_chats_fragment = 0x7f030025;
        public static final int ft_chats_toggle_old_btn = 0x7f030026;
        public static final int ft_contact_layout = 0x7f030027;
        public static final int ft_contacts_fragment = 0x7f030028;
        public static final int ft_contacts_separator_layout = 0x7f030029;
        public static final int ft_counter_bubble = 0x7f03002a;
        public static final int ft_country_code = 0x7f03002b;
        public static final int ft_custom_spinner_dropdown = 0x7f03002c;
        public static final int ft_data_erase_window = 0x7f03002d;
        public static final int ft_device_info_window = 0x7f03002e;
        public static final int ft_device_item = 0x7f03002f;
        public static final int ft_device_notification = 0x7f030030;
        public static final int ft_dialog_base_layout = 0x7f030031;
        public static final int ft_dialog_invite_list = 0x7f030032;
        public static final int ft_dialog_text_layout = 0x7f030033;
        public static final int ft_fast_message_content_contact = 0x7f030034;
        public static final int ft_fast_message_content_dummy = 0x7f030035;
        public static final int ft_fast_message_content_file = 0x7f030036;
        public static final int ft_fast_message_content_files = 0x7f030037;
        public static final int ft_fast_message_content_image = 0x7f030038;
        public static final int ft_fast_message_content_map = 0x7f030039;
        public static final int ft_fast_message_content_newbie = 0x7f03003a;
        public static final int ft_fast_message_content_sticker = 0x7f03003b;
        public static final int ft_fast_message_content_text = 0x7f03003c;
        public static final int ft_fast_message_content_video = 0x7f03003d;
        public static final int ft_fast_message_content_voice = 0x7f03003e;
        public static final int ft_fast_messages = 0x7f03003f;
        public static final int ft_file_select_item = 0x7f030040;
        public static final int ft_file_select_window_layout = 0x7f030041;
        public static final int ft_flying_date_bubble = 0x7f030042;
        public static final int ft_friend_big_notification = 0x7f030043;
        public static final int ft_friend_joined_notification = 0x7f030044;
        public static final int ft_friend_notification = 0x7f030045;
        public static final int ft_friend_request_item_accepted = 0x7f030046;
        public static final int ft_friend_request_item_empty = 0x7f030047;
        public static final int ft_friend_request_item_in = 0x7f030048;
        public static final int ft_friend_request_item_out = 0x7f030049;
        public static final int ft_friend_request_item_rejected = 0x7f03004a;
        public static final int ft_friends_notification = 0x7f03004b;
        public static final int ft_friends_requests_window = 0x7f03004c;
        public static final int ft_gallery_grid_item = 0x7f03004d;
        public static final int ft_gallery_preview_window = 0x7f03004e;
        public static final int ft_gallery_window = 0x7f03004f;
        public static final int ft_holo_labeled_list_separator = 0x7f030050;
        public static final int ft_holo_labeled_list_separator_padd = 0x7f030051;
        public static final int ft_hovered_contact_info = 0x7f030052;
        public static final int ft_icon_text_item = 0x7f030053;
        public static final int ft_ignored_list_item = 0x7f030054;
        public static final int ft_ignored_list_window = 0x7f030055;
        public static final int ft_inchat_media_viewer = 0x7f030056;
        public static final int ft_inchat_media_viewer_grid_item = 0x7f030057;
        public static final int ft_incoming_contact_layout = 0x7f030058;
        public static final int ft_incoming_image_layout = 0x7f030059;
        public static final int ft_incoming_map_layout = 0x7f03005a;
        public static final int ft_incoming_sent_file_layout = 0x7f03005b;
        public static final int ft_incoming_sent_many_files_layout = 0x7f03005c;
        public static final int ft_incoming_sent_video_layout = 0x7f03005d;
        public static final int ft_incoming_sent_voice_layout = 0x7f03005e;
        public static final int ft_incoming_sticker_layout = 0x7f03005f;
        public static final int ft_incoming_text_message_layout = 0x7f030060;
        public static final int ft_indeterminate_progress_dialog = 0x7f030061;
        public static final int ft_invite_activity = 0x7f030062;
        public static final int ft_invite_activity_item = 0x7f030063;
        public static final int ft_invite_cl_item_layout = 0x7f030064;
        public static final int ft_invite_contacts_item = 0x7f030065;
        public static final int ft_invite_contacts_window = 0x7f030066;
        public static final int ft_invite_window = 0x7f030067;
        public static final int ft_invite_window_social_buttons = 0x7f030068;
        public static final int ft_list_popup_base = 0x7f030069;
        public static final int ft_login_window_layout = 0x7f03006a;
        public static final int ft_main_menu_item_layout = 0x7f03006b;
        public static final int ft_main_window_layout = 0x7f03006c;
        public static final int ft_many_files_item = 0x7f03006d;
        public static final int ft_many_files_window_layout = 0x7f03006e;
        public static final int ft_map_window = 0x7f03006f;
        public static final int ft_menu_screen = 0x7f030070;
        public static final int ft_message_notification = 0x7f030071;
        public static final int ft_muc_create_item = 0x7f030072;
        public static final int ft_muc_create_theme_item = 0x7f030073;
        public static final int ft_muc_create_theme_window = 0x7f030074;
        public static final int ft_muc_create_window = 0x7f030075;
        public static final int ft_muc_event_message = 0x7f030076;
        public static final int ft_muc_fragment_layout = 0x7f030077;
        public static final int ft_muc_item_layout = 0x7f030078;
        public static final int ft_muc_user_extended = 0x7f030079;
        public static final int ft_muc_user_layout = 0x7f03007a;
        public static final int ft_muc_users = 0x7f03007b;
        public static final int ft_muc_users_item = 0x7f03007c;
        public static final int ft_muc_users_list_hint = 0x7f03007d;
        public static final int ft_mystickers_edit_active_item = 0x7f03007e;
        public static final int ft_mystickers_edit_hidden_item = 0x7f03007f;
        public static final int ft_mystickers_item = 0x7f030080;
        public static final int ft_nearest_location_item = 0x7f030081;
        public static final int ft_old_version_warn_window = 0x7f030082;
        public static final int ft_outgoing_contact_layout = 0x7f030083;
        public static final int ft_outgoing_file_message_layout = 0x7f030084;
        public static final int ft_outgoing_image_layout = 0x7f030085;
        public static final int ft_outgoing_map_layout = 0x7f030086;
        public static final int ft_outgoing_sent_file_layout = 0x7f030087;
        public static final int ft_outgoing_sent_many_files_layout = 0x7f030088;
        public static final int ft_outgoing_sent_video_layout = 0x7f030089;
        public static final int ft_outgoing_sent_voice_layout = 0x7f03008a;
        public static final int ft_outgoing_sticker_layout = 0x7f03008b;
        public static final int ft_outgoing_text_message_layout = 0x7f03008c;
        public static final int ft_outgoing_voice_message_layout = 0x7f03008d;
        public static final int ft_phone_confirm_dialog = 0x7f03008e;
        public static final int ft_pincode_window = 0x7f03008f;
        public static final int ft_privacy_lock_info = 0x7f030090;
        public static final int ft_profile_fragment = 0x7f030091;
        public static final int ft_profile_info_window_layout = 0x7f030092;
        public static final int ft_radio_text_item = 0x7f030093;
        public static final int ft_remove_account_dialog = 0x7f030094;
        public static final int ft_remove_history_dialog = 0x7f030095;
        public static final int ft_select_contact_window = 0x7f030096;
        public static final int ft_select_country_window = 0x7f030097;
        public static final int ft_selection_sending_window = 0x7f030098;
        public static final int ft_send_content_confirm_dialog = 0x7f030099;
        public static final int ft_setting_account_window = 0x7f03009a;
        public static final int ft_setting_activity = 0x7f03009b;
        public static final int ft_setting_check = 0x7f03009c;
        public static final int ft_setting_list = 0x7f03009d;
        public static final int ft_settings_about_layout = 0x7f03009e;
        public static final int ft_settings_base = 0x7f03009f;
        public static final int ft_settings_label = 0x7f0300a0;
        public static final int ft_settings_privacy_activity = 0x7f0300a1;
        public static final int ft_share_activity = 0x7f0300a2;
        public static final int ft_silence_settings_window = 0x7f0300a3;
        public static final int ft_sms_catcher_window_layout = 0x7f0300a4;
        public static final int ft_splash_page_1 = 0x7f0300a5;
        public static final int ft_splash_page_2 = 0x7f0300a6;
        public static final int ft_splash_page_3 = 0x7f0300a7;
        public static final int ft_splash_page_4 = 0x7f0300a8;
        public static final int ft_splash_page_5 = 0x7f0300a9;
        public static final int ft_splash_window = 0x7f0300aa;
        public static final int ft_status_change_hint_dialog = 0x7f0300ab;
        public static final int ft_status_fragment = 0x7f0300ac;
        public static final int ft_status_item_layout = 0x7f0300ad;
        public static final int ft_status_select_window = 0x7f0300ae;
        public static final int ft_stickers_manager_window = 0x7f0300af;
        public static final int ft_stickers_preview_window = 0x7f0300b0;
        public static final int ft_stickers_social_fragment = 0x7f0300b1;
        public static final int ft_stickers_social_fragment_buttons = 0x7f0300b2;
        public static final int ft_stickers_social_fragment_description = 0x7f0300b3;
        public static final int ft_stickers_store_item = 0x7f0300b4;
        public static final int ft_stickers_user_item = 0x7f0300b5;
        public static final int ft_styled_drag_list_view = 0x7f0300b6;
        public static final int ft_styled_edit_text = 0x7f0300b7;
        public static final int ft_styled_section_list_view = 0x7f0300b8;
        public static final int ft_update_available_window = 0x7f0300b9;
        public static final int ft_user_info = 0x7f0300ba;
        public static final int ft_user_info_entry = 0x7f0300bb;
        public static final int ft_user_info_inchat_media_entry = 0x7f0300bc;
        public static final int ft_user_invite_entry = 0x7f0300bd;
        public static final int ft_voice_fast_recording_notify = 0x7f0300be;
        public static final int swipeback_layout = 0x7f0300bf;
        public static final int tw__activity_oauth = 0x7f0300c0;
        public static final int tw__activity_share_email = 0x7f0300c1;
        public static final int tw__tweet = 0x7f0300c2;
        public static final int tw__tweet_compact = 0x7f0300c3;
        public static final int vk_captcha_dialog = 0x7f0300c4;
        public static final int vk_share_dialog = 0x7f0300c5;
	};
	public static final class integer {
		public static final int google_play_services_version=0x7f0f0000;
	};
	public static final class id {
		public static final int ft_pages_indcator=0x7f0e0194;
		public static final int ft_splash_dot_1=0x7f0e0195;
		public static final int ft_splash_dot_2=0x7f0e0196;
		public static final int ft_splash_dot_3=0x7f0e0197;
		public static final int ft_splash_dot_4=0x7f0e0198;
		public static final int ft_splash_dot_5=0x7f0e0199;
		public static final int ft_splash_pages=0x7f0e019a;
		public static final int ft_splash_progress=0x7f0e019b;
		public static final int ft_splash_continue=0x7f0e019c;
		public static final int ft_splash_continue_button=0x7f0e019d;
		public static final int ft_status_list=0x7f0e019e;
		public static final int ft_status_item_edit_layout=0x7f0e019f;
		public static final int ft_status_item_edit_btn=0x7f0e01a0;
		public static final int ft_status_fragment_place=0x7f0e01a1;
		public static final int ft_resort_btn=0x7f0e01a2;
		public static final int ft_resort_done_btn=0x7f0e01a3;
		public static final int ft_stickers_tabs=0x7f0e01a4;
		public static final int ft_stickers_pager=0x7f0e01a5;
		public static final int ft_gallery_logo=0x7f0e01a6;
		public static final int ft_btn_buy=0x7f0e01a8;
		public static final int ft_btn_buy_progress=0x7f0e01a9;
		public static final int ft_bought_icon=0x7f0e01aa;
		public static final int ft_btn_buy_container=0x7f0e01a7;
		public static final int ft_sticker_sort_anchor=0x7f0e01bb;
		public static final int ft_gallery_mode=0x7f0e01ba;
		public static final int ft_edit_btn=0x7f0e01bc;
		public static final int ft_call_btn=0x7f0e01ca;
		public static final int ft_send_email_btn=0x7f0e01cb;
		public static final int ft_info_layout=0x7f0e01ce;
		public static final int ft_gallery_preview_parent_layout=0x7f0e01ab;
		public static final int ft_stickers_social_get_btn=0x7f0e01ad;
		public static final int ft_stickers_social_tell_friends_btn=0x7f0e01ae;
		public static final int ft_gallery_preview_layout=0x7f0e01af;
		public static final int ft_gallery_preview=0x7f0e01b0;
		public static final int ft_stickers_loading=0x7f0e01b1;
		public static final int ft_stickers_social_buttons_layout=0x7f0e01ac;
		public static final int ft_stickers_social_container=0x7f0e01b2;
		public static final int ft_stickers_social_facebook_btn=0x7f0e01b3;
		public static final int ft_stickers_social_twitter_btn=0x7f0e01b4;
		public static final int ft_stickers_social_vk_btn=0x7f0e01b5;
		public static final int ft_stickers_social_google_btn=0x7f0e01b6;
		public static final int ft_stickers_social_title=0x7f0e01b7;
		public static final int ft_stickers_social_message=0x7f0e01b8;
		public static final int ft_social_icon=0x7f0e01b9;
		public static final int ft_avatar_preset_preview=0x7f0e0063;
		public static final int ft_avatar_selected=0x7f0e0064;
		public static final int button=0x7f0e0012;
		public static final int ft_gps_by_car=0x7f0e00f7;
		public static final int ft_gps_by_bus=0x7f0e00f8;
		public static final int ft_gps_by_step=0x7f0e00f9;
		public static final int ft_map_open_listener=0x7f0e00f6;
		public static final int ft_map_preview=0x7f0e00f5;
		public static final int ft_map_address=0x7f0e00f4;
		public static final int ft_forward_btn=0x7f0e00e5;
		public static final int ft_layout_btn=0x7f0e00e6;
		public static final int ft_transfer_progress=0x7f0e00f2;
		public static final int ft_transfer_desc=0x7f0e00f3;
		public static final int ft_transfer_info=0x7f0e00fb;
		public static final int clickRemove=0x7f0e0001;
		public static final int flingRemove=0x7f0e0002;
		public static final int ft_friends_req_layout=0x7f0e01c5;
		public static final int ft_notification_accept=0x7f0e00c5;
		public static final int ft_notification_reject=0x7f0e00c6;
		public static final int ft_friend_request_gotochat=0x7f0e00c7;
		public static final int ft_friend_request_accept=0x7f0e00c8;
		public static final int ft_friend_request_cancel=0x7f0e00c9;
		public static final int ft_friend_request_sent_label=0x7f0e00ca;
		public static final int ft_friend_request_send=0x7f0e00cb;
		public static final int ft_friend_request_ignore=0x7f0e00cc;
		public static final int ft_contact_avatar=0x7f0e00ec;
		public static final int ft_gallery_album_summary=0x7f0e00cf;
		public static final int ft_gallery_album_title=0x7f0e00d0;
		public static final int ft_gallery_album_images_count=0x7f0e00d1;
		public static final int ft_gallery_image_checked_mask=0x7f0e00d2;
		public static final int ft_gallery_preview_frame=0x7f0e00d4;
		public static final int ft_gallery_preview_background=0x7f0e00d5;
		public static final int ft_gallery_grid=0x7f0e00d7;
		public static final int ft_gallery_send_button=0x7f0e00d8;
		public static final int ft_gallery_send_button_text=0x7f0e00d9;
		public static final int ft_system_gallery_btn=0x7f0e00d6;
		public static final int ft_line=0x7f0e00db;
		public static final int ft_remove_button=0x7f0e00e0;
		public static final int ft_search_btn=0x7f0e00e1;
		public static final int ft_background_dimmer=0x7f0e00e2;
		public static final int ft_media_entities=0x7f0e00e3;
		public static final int ft_media_entities_grid=0x7f0e00e7;
		public static final int ft_bubble_root=0x7f0e00e8;
		public static final int ft_contact_name=0x7f0e00eb;
		public static final int ft_msg_author=0x7f0e00ea;
		public static final int ft_layer=0x7f0e00e9;
		public static final int ft_image_preview=0x7f0e00f0;
		public static final int ft_transfer_action_button=0x7f0e00ee;
		public static final int ft_transfer_retry_layer=0x7f0e00f1;
		public static final int ft_msg_time=0x7f0e00ef;
		public static final int ft_counter=0x7f0e0185;
		public static final int ft_sticker=0x7f0e00b5;
		public static final int ft_address=0x7f0e00b4;
		public static final int ft_address_slot=0x7f0e00b3;
		public static final int ft_close=0x7f0e00b9;
		public static final int ft_time=0x7f0e00b8;
		public static final int ft_fast_message_content=0x7f0e00ba;
		public static final int ft_play_button=0x7f0e00b6;
		public static final int ft_fast_message_header=0x7f0e00b7;
		public static final int ft_fast_message_next=0x7f0e00bd;
		public static final int ft_fast_message_prev=0x7f0e00bb;
		public static final int ft_fast_messages_page_indicator=0x7f0e00bc;
		public static final int ft_file_select_item_icon=0x7f0e00be;
		public static final int ft_file_select_item_name=0x7f0e00bf;
		public static final int ft_file_select_item_size=0x7f0e00c0;
		public static final int ft_file_select_list=0x7f0e00c2;
		public static final int ft_preview=0x7f0e00b0;
		public static final int ft_preview_progress=0x7f0e00b1;
		public static final int ft_preview_failed=0x7f0e00b2;
		public static final int ft_text=0x7f0e00ae;
		public static final int ft_name=0x7f0e00ac;
		public static final int ft_phone=0x7f0e00ad;
		public static final int dgts__confirmationEditText=0x7f0e0035;
		public static final int dgts__resendConfirmation=0x7f0e0037;
		public static final int dgts__termsTextCreateAccount=0x7f0e0038;
		public static final int dgts__createAccount=0x7f0e0036;
		public static final int dgts__header_image=0x7f0e0039;
		public static final int dgts__find_your_friends=0x7f0e003a;
		public static final int dgts__upload_contacts=0x7f0e003b;
		public static final int dgts__not_now=0x7f0e003c;
		public static final int dgts__okay=0x7f0e003d;
		public static final int dgts__error_title=0x7f0e003e;
		public static final int dgts__error_text=0x7f0e003f;
		public static final int dgts__dismiss_button=0x7f0e0040;
		public static final int dgts__try_another_phone=0x7f0e0041;
		public static final int dgts__countryCode=0x7f0e0042;
		public static final int dgts__phoneNumberEditText=0x7f0e0043;
		public static final int dgts__sendCodeButton=0x7f0e0044;
		public static final int dgts__termsText=0x7f0e0045;
		public static final int dgts__logo_icon=0x7f0e0046;
		public static final int dgts__logo_name=0x7f0e0047;
		public static final int dgts__state_button=0x7f0e0048;
		public static final int dgts__state_progress=0x7f0e0049;
		public static final int dgts__state_success=0x7f0e004a;
		public static final int captcha_container=0x7f0e01e2;
		public static final int captchaAnswer=0x7f0e01e4;
		public static final int ft_chat_panel=0x7f0e007c;
		public static final int ft_chat_bottom_panel=0x7f0e0073;
		public static final int ft_chat_input_panel=0x7f0e0074;
		public static final int ft_chat_edit_cancel=0x7f0e007a;
		public static final int ft_chat_edit_confirm=0x7f0e007b;
		public static final int ft_chat_send_btn=0x7f0e0078;
		public static final int ft_chat_input=0x7f0e0076;
		public static final int ft_chat_add_content_btn=0x7f0e0075;
		public static final int ft_chat_add_stickers_btn=0x7f0e0077;
		public static final int ft_chat_edit_panel=0x7f0e0079;
		public static final int ft_chat_more_messages_progress_bar=0x7f0e0082;
		public static final int ft_chat_holder_fragment=0x7f0e007d;
		public static final int ft_chat_messages=0x7f0e0071;
		public static final int connectivityStatusPanel1=0x7f0e0072;
		public static final int ft_menu_btn=0x7f0e0070;
		public static final int ft_unreaded_count_label=0x7f0e0081;
		public static final int ft_last_message_label=0x7f0e0080;
		public static final int ft_name_label=0x7f0e006c;
		public static final int ft_msg_bubble=0x7f0e006b;
		public static final int ft_list=0x7f0e006a;
		public static final int ft_chat_fragment_status_icon=0x7f0e006e;
		public static final int ft_status_area=0x7f0e008a;
		public static final int ft_status_icon=0x7f0e008b;
		public static final int ft_status_text_label=0x7f0e008c;
		public static final int ft_privacy_icon=0x7f0e008d;
		public static final int ft_country_name=0x7f0e0093;
		public static final int ft_country_code=0x7f0e0094;
		public static final int ft_custom_spinner_dropdown_list=0x7f0e0095;
		public static final int ft_login_progress=0x7f0e0097;
		public static final int ft_progress_desc=0x7f0e0099;
		public static final int ft_self_device_mark=0x7f0e009a;
		public static final int ft_device_info_last_login=0x7f0e009b;
		public static final int ft_device_info_deactivate_button=0x7f0e009c;
		public static final int ft_notification_icon=0x7f0e009d;
		public static final int ft_notification_title=0x7f0e009e;
		public static final int ft_notification_time=0x7f0e009f;
		public static final int ft_notification_subtitle=0x7f0e00a0;
		public static final int ft_dialog_title=0x7f0e00a1;
		public static final int ft_dialog_title_divider=0x7f0e00a2;
		public static final int ft_dialog_content=0x7f0e00a3;
		public static final int ft_dialog_buttons=0x7f0e00a4;
		public static final int ft_dialog_btn1=0x7f0e00a5;
		public static final int ft_dialog_btn_sep1=0x7f0e00a6;
		public static final int ft_dialog_btn2=0x7f0e00a7;
		public static final int ft_dialog_btn_sep2=0x7f0e00a8;
		public static final int ft_dialog_btn3=0x7f0e00a9;
		public static final int ft_files_hint_label=0x7f0e00af;
		public static final int ft_file_select_path=0x7f0e00c1;
		public static final int ft_value_label=0x7f0e00ab;
		public static final int ft_user_info_entries=0x7f0e00aa;
		public static final int ft_phone_conform_dialog_phone=0x7f0e0157;
		public static final int ft_action_search_hint_icon=0x7f0e004c;
		public static final int ft_action_search_input=0x7f0e004d;
		public static final int ft_action_search_clear_btn=0x7f0e004e;
		public static final int ft_action_search=0x7f0e004b;
		public static final int ft_smileys_tab_bell=0x7f0e0054;
		public static final int ft_smileys_tab_recent=0x7f0e0052;
		public static final int ft_smileys_tab_smile=0x7f0e0053;
		public static final int ft_smileys_tab_flower=0x7f0e0055;
		public static final int ft_smileys_tab_car=0x7f0e0056;
		public static final int ft_smileys_tab_wtf=0x7f0e0057;
		public static final int ft_btn_eight=0x7f0e0165;
		public static final int ft_btn_backspace=0x7f0e0058;
		public static final int ft_btn_invite_skip=0x7f0e0116;
		public static final int ft_btn_invite_facebook=0x7f0e0119;
		public static final int ft_btn_invite_twitter=0x7f0e011a;
		public static final int ft_btn_invite_contacts=0x7f0e011b;
		public static final int ft_invite_check_all=0x7f0e0115;
		public static final int ft_title=0x7f0e014b;
		public static final int ft_type=0x7f0e0111;
		public static final int ft_msg_selection=0x7f0e0154;
		public static final int ft_progress_label=0x7f0e010f;
		public static final int ft_invite_button=0x7f0e0110;
		public static final int ft_account_phone=0x7f0e017f;
		public static final int ft_btn_remove=0x7f0e0137;
		public static final int ft_main_window_fragment=0x7f0e0129;
		public static final int ft_transfer_file_name=0x7f0e012b;
		public static final int ft_transfer_get_all=0x7f0e012c;
		public static final int ft_many_files_list=0x7f0e012d;
		public static final int ft_map_fragment=0x7f0e012e;
		public static final int ft_map_pin=0x7f0e012f;
		public static final int ft_map_address_balloon=0x7f0e0130;
		public static final int ft_map_accept=0x7f0e0131;
		public static final int ft_map_empty_list=0x7f0e0132;
		public static final int ft_map_nearest_objects_list=0x7f0e0133;
		public static final int ft_menu_list=0x7f0e0134;
		public static final int ft_notification_msg_count=0x7f0e0135;
		public static final int ft_notification_cloud_icon=0x7f0e0136;
		public static final int ft_participants_count=0x7f0e0139;
		public static final int ft_search_input=0x7f0e013b;
		public static final int ft_btn_cancel=0x7f0e0167;
		public static final int ft_user_info_avatar=0x7f0e01bd;
		public static final int ft_user_info_status_area=0x7f0e01bf;
		public static final int ft_user_info_status_icon=0x7f0e01c0;
		public static final int ft_user_info_status_text=0x7f0e01c1;
		public static final int ft_pager=0x7f0e017e;
		public static final int ft_fast_switcher=0x7f0e0184;
		public static final int ft_alpha_controller=0x7f0e007e;
		public static final int ft_title2=0x7f0e0187;
		public static final int ft_clickable=0x7f0e0186;
		public static final int ft_silence_setting_switcher=0x7f0e0188;
		public static final int ft_silence_setting_time_start=0x7f0e0189;
		public static final int ft_silence_setting_time_start_label=0x7f0e018a;
		public static final int ft_silence_setting_time_end=0x7f0e018b;
		public static final int ft_silence_setting_time_end_label=0x7f0e018c;
		public static final int ft_sms_catcher_phone_hint=0x7f0e018d;
		public static final int ft_sms_catcher_input=0x7f0e018e;
		public static final int ft_sms_catcher_done_btn=0x7f0e018f;
		public static final int ft_sms_catcher_retry_btn=0x7f0e0190;
		public static final int ft_sms_catcher_hint=0x7f0e0191;
		public static final int ft_sms_catcher_timer_layout=0x7f0e0192;
		public static final int ft_sms_catcher_timer_line=0x7f0e0193;
		public static final int app_logo=0x7f0e0151;
		public static final int download_button=0x7f0e0152;
		public static final int com_facebook_body_frame=0x7f0e002d;
		public static final int com_facebook_tooltip_bubble_view_top_pointer=0x7f0e002e;
		public static final int com_facebook_button_xout=0x7f0e002f;
		public static final int com_facebook_tooltip_bubble_view_text_body=0x7f0e0030;
		public static final int com_facebook_tooltip_bubble_view_bottom_pointer=0x7f0e0031;
		public static final int com_facebook_usersettingsfragment_logo_image=0x7f0e0032;
		public static final int com_facebook_usersettingsfragment_profile_name=0x7f0e0033;
		public static final int com_facebook_usersettingsfragment_login_button=0x7f0e0034;
		public static final int com_facebook_login_activity_progress_bar=0x7f0e001d;
		public static final int center=0x7f0e0016;
		public static final int all=0x7f0e000d;
		public static final int adjust_width=0x7f0e0007;
		public static final int adjust_height=0x7f0e0006;
		public static final int com_facebook_picker_profile_pic_stub=0x7f0e0021;
		public static final int com_facebook_picker_image=0x7f0e0020;
		public static final int com_facebook_picker_checkbox_stub=0x7f0e0023;
		public static final int divider=0x7f0e0051;
		public static final int com_facebook_picker_checkbox=0x7f0e001f;
		public static final int btn_backspace=0x7f0e0169;
		public static final int bottom=0x7f0e000e;
		public static final int checkmark=0x7f0e00d3;
		public static final int box_count=0x7f0e0011;
		public static final int com_facebook_picker_list_section_header=0x7f0e0024;
		public static final int attachmentLinkLayout=0x7f0e01ed;
		public static final int com_facebook_picker_activity_circle=0x7f0e001c;
		public static final int com_facebook_picker_divider=0x7f0e0027;
		public static final int com_facebook_picker_done_button=0x7f0e0026;
		public static final int com_facebook_picker_list_view=0x7f0e001b;
		public static final int com_facebook_picker_row_activity_circle=0x7f0e001e;
		public static final int com_facebook_picker_search_text=0x7f0e002c;
		public static final int com_facebook_picker_title=0x7f0e0022;
		public static final int com_facebook_picker_title_bar=0x7f0e0029;
		public static final int com_facebook_picker_title_bar_stub=0x7f0e0028;
		public static final int com_facebook_picker_top_bar=0x7f0e0025;
		public static final int com_facebook_search_bar_view=0x7f0e002b;
		public static final int forgotLink=0x7f0e0159;
		public static final int ft_account_logout=0x7f0e0182;
		public static final int ft_account_remove=0x7f0e0183;
		public static final int ft_account_remove_all_history=0x7f0e0181;
		public static final int ft_action_bar=0x7f0e0065;
		public static final int ft_action_btns_layer=0x7f0e0113;
		public static final int ft_action_btns_layer1=0x7f0e0085;
		public static final int ft_action_buttons=0x7f0e01c9;
		public static final int ft_action_content=0x7f0e017c;
		public static final int ft_action_done=0x7f0e0138;
		public static final int ft_action_next=0x7f0e013a;
		public static final int ft_action_search_btn=0x7f0e0114;
		public static final int ft_actions_divider=0x7f0e0149;
		public static final int ft_add_button=0x7f0e014f;
		public static final int ft_add_user_button=0x7f0e0145;
		public static final int ft_add_user_button_layout=0x7f0e0144;
		public static final int ft_attach_panel=0x7f0e004f;
		public static final int ft_audio_recording_close=0x7f0e0062;
		public static final int ft_audio_recording_main_action=0x7f0e0060;
		public static final int ft_audio_recording_retry=0x7f0e005f;
		public static final int ft_audio_recording_send=0x7f0e0061;
		public static final int ft_audio_recording_timer=0x7f0e005d;
		public static final int ft_audio_recording_title=0x7f0e005c;
		public static final int ft_audio_recording_track=0x7f0e005e;
		public static final int ft_author=0x7f0e0150;
		public static final int ft_avatar=0x7f0e006d;
		public static final int ft_btn_add_friend=0x7f0e01c8;
		public static final int ft_btn_cancel_request=0x7f0e01c7;
		public static final int ft_btn_five=0x7f0e0162;
		public static final int ft_btn_four=0x7f0e0161;
		public static final int ft_btn_invite_other=0x7f0e011c;
		public static final int ft_btn_nine=0x7f0e0166;
		public static final int ft_btn_one=0x7f0e015e;
		public static final int ft_btn_req_sent=0x7f0e01c6;
		public static final int ft_btn_seven=0x7f0e0164;
		public static final int ft_btn_six=0x7f0e0163;
		public static final int ft_btn_three=0x7f0e0160;
		public static final int ft_btn_two=0x7f0e015f;
		public static final int ft_btn_zero=0x7f0e0168;
		public static final int ft_chats_add_btn=0x7f0e0087;
		public static final int ft_chats_multi_btn=0x7f0e0086;
		public static final int ft_chats_pager=0x7f0e0084;
		public static final int ft_chats_search_btn=0x7f0e0088;
		public static final int ft_chats_tabs=0x7f0e0083;
		public static final int ft_check=0x7f0e0112;
		public static final int ft_contact_offline_overlay=0x7f0e0089;
		public static final int ft_contacts_add_btn=0x7f0e0090;
		public static final int ft_contacts_pager=0x7f0e008f;
		public static final int ft_contacts_search_btn=0x7f0e0091;
		public static final int ft_contacts_tabs=0x7f0e008e;
		public static final int ft_counter_bubble_label=0x7f0e0092;
		public static final int ft_counter_bubble_label_blue=0x7f0e0126;
		public static final int ft_desc=0x7f0e014d;
		public static final int ft_devices_list=0x7f0e016f;
		public static final int ft_divider=0x7f0e00df;
		public static final int ft_drag_button=0x7f0e014e;
		public static final int ft_empty_list_indicator=0x7f0e00cd;
		public static final int ft_first_pin=0x7f0e015a;
		public static final int ft_fourth_pin=0x7f0e015d;
		public static final int ft_frame=0x7f0e010d;
		public static final int ft_gallery_preview_image=0x7f0e00ce;
		public static final int ft_gallery_select_button=0x7f0e00da;
		public static final int ft_ic_mic=0x7f0e010b;
		public static final int ft_icon=0x7f0e0059;
		public static final int ft_icon_name_layer=0x7f0e00de;
		public static final int ft_label=0x7f0e005a;
		public static final int ft_last_active_time=0x7f0e007f;
		public static final int ft_layer1=0x7f0e00c4;
		public static final int ft_layer_1=0x7f0e005b;
		public static final int ft_list_popup_list=0x7f0e011d;
		public static final int ft_main_window_chats_action_btn=0x7f0e0128;
		public static final int ft_main_window_contacts_action_btn=0x7f0e0127;
		public static final int ft_main_window_profile_action_btn=0x7f0e0125;
		public static final int ft_message_state=0x7f0e0153;
		public static final int ft_msg_text=0x7f0e010e;
		public static final int ft_muc_connect_btn=0x7f0e0142;
		public static final int ft_muc_error_btn=0x7f0e0140;
		public static final int ft_muc_kicked_btn=0x7f0e0141;
		public static final int ft_muc_offline_controlls=0x7f0e013f;
		public static final int ft_muc_remove_btn=0x7f0e0143;
		public static final int ft_muc_user_action_1=0x7f0e0148;
		public static final int ft_muc_user_action_2=0x7f0e014a;
		public static final int ft_muc_user_base=0x7f0e0146;
		public static final int ft_muc_users_hider=0x7f0e013c;
		public static final int ft_muc_users_layer=0x7f0e013d;
		public static final int ft_muc_users_list=0x7f0e013e;
		public static final int ft_muc_users_search=0x7f0e0147;
		public static final int ft_notification_avatar=0x7f0e00c3;
		public static final int ft_notification_count_label=0x7f0e016e;
		public static final int ft_open_notifications=0x7f0e016d;
		public static final int ft_pager_tabs=0x7f0e017d;
		public static final int ft_profile_edit_button=0x7f0e016a;
		public static final int ft_profile_empty_wait=0x7f0e016b;
		public static final int ft_profile_info_add_photo=0x7f0e0171;
		public static final int ft_profile_info_done_btn=0x7f0e0174;
		public static final int ft_profile_info_facebook_button=0x7f0e0176;
		public static final int ft_profile_info_google_button=0x7f0e0178;
		public static final int ft_profile_info_name_input=0x7f0e0172;
		public static final int ft_profile_info_photo_preview=0x7f0e0170;
		public static final int ft_profile_info_surname_input=0x7f0e0173;
		public static final int ft_profile_info_twitter_button=0x7f0e0177;
		public static final int ft_profile_info_vk_button=0x7f0e0179;
		public static final int ft_profile_info_welcome_label=0x7f0e0175;
		public static final int ft_radio=0x7f0e017a;
		public static final int ft_second_pin=0x7f0e015b;
		public static final int ft_select_contact_list=0x7f0e017b;
		public static final int ft_select_status_button=0x7f0e016c;
		public static final int ft_share_btn=0x7f0e00e4;
		public static final int ft_smileys_tabs=0x7f0e0050;
		public static final int ft_status=0x7f0e00dd;
		public static final int ft_status_text=0x7f0e00dc;
		public static final int ft_sticker_logo=0x7f0e014c;
		public static final int ft_stickers_event_counter=0x7f0e012a;
		public static final int ft_third_pin=0x7f0e015c;
		public static final int ft_transfer_done_indicator=0x7f0e00fd;
		public static final int ft_transfer_info_layer=0x7f0e00fa;
		public static final int ft_transfer_not_done_indicator=0x7f0e00fe;
		public static final int ft_transfer_title=0x7f0e00ed;
		public static final int ft_user_info_add_btn=0x7f0e01c3;
		public static final int ft_user_info_exist_btn=0x7f0e01c4;
		public static final int ft_user_info_inchat_media_count=0x7f0e01cd;
		public static final int ft_user_info_inchat_media_label=0x7f0e01cc;
		public static final int ft_user_info_invite_btn=0x7f0e01c2;
		public static final int ft_user_info_name=0x7f0e01be;
		public static final int ft_video_preview=0x7f0e00fc;
		public static final int ft_voice_not_downloaded=0x7f0e00ff;
		public static final int ft_voice_not_uploaded=0x7f0e0155;
		public static final int ft_voice_play_button=0x7f0e0108;
        public static final int ft_voice_playback_length=0x7f0e010a;
        public static final int ft_voice_playback_timer=0x7f0e0109;
        public static final int ft_voice_playback_track=0x7f0e010c;
        public static final int ft_voice_player_layer=0x7f0e0107;
        public static final int ft_voice_transfer_cancel=0x7f0e0104;
        public static final int ft_voice_transfer_download=0x7f0e0100;
        public static final int ft_voice_transfer_error=0x7f0e0101;
        public static final int ft_voice_transfer_progress=0x7f0e0103;
        public static final int ft_voice_transfer_progress_label=0x7f0e0105;
        public static final int ft_voice_transfer_progress_line=0x7f0e0106;
        public static final int ft_voice_transfer_retry=0x7f0e0102;
        public static final int ft_voice_transfer_upload=0x7f0e0156;
        public static final int ft_window_subtitle=0x7f0e006f;
        public static final int ft_window_title=0x7f0e0069;
        public static final int ft_window_title_icon=0x7f0e0068;
        public static final int ft_window_title_up=0x7f0e0066;
        public static final int ft_window_up_arrow=0x7f0e0067;
        public static final int headerText=0x7f0e0158;
        public static final int height=0x7f0e0019;
        public static final int hybrid=0x7f0e0009;
        public static final int imageView=0x7f0e01d2;
        public static final int imageView1=0x7f0e0117;
        public static final int imagesContainer=0x7f0e01ec;
        public static final int imagesScrollView=0x7f0e01eb;
        public static final int inline=0x7f0e0014;
        public static final int large=0x7f0e0017;
        public static final int left=0x7f0e000f;
        public static final int linkHost=0x7f0e01ef;
        public static final int linkTitle=0x7f0e01ee;
        public static final int login_window_countries=0x7f0e0120;
        public static final int login_window_countries_button=0x7f0e0121;
        public static final int login_window_country_code=0x7f0e0122;
        public static final int login_window_login_btn=0x7f0e0124;
        public static final int login_window_login_form=0x7f0e011f;
        public static final int login_window_logo=0x7f0e0096;
        public static final int login_window_logo_space=0x7f0e011e;
        public static final int login_window_phone_number=0x7f0e0123;
        public static final int none=0x7f0e0008;
        public static final int normal=0x7f0e000a;
        public static final int onDown=0x7f0e0003;
        public static final int onLongPress=0x7f0e0004;
        public static final int onMove=0x7f0e0005;
        public static final int picker_subtitle=0x7f0e002a;
        public static final int postContentLayout=0x7f0e01e9;
        public static final int postSettingsLayout=0x7f0e01f0;
        public static final int progressBar=0x7f0e01e3;
        public static final int right=0x7f0e0010;
        public static final int satellite=0x7f0e000b;
        public static final int scrollView1=0x7f0e0180;
        public static final int sendButton=0x7f0e01e8;
        public static final int sendButtonLayout=0x7f0e01e6;
        public static final int sendProgress=0x7f0e01e7;
        public static final int shareText=0x7f0e01ea;
        public static final int small=0x7f0e0018;
        public static final int standard=0x7f0e0013;
        public static final int swipe=0x7f0e01cf;
        public static final int tag_gallery_image_view_id=0x7f0e0000;
        public static final int terrain=0x7f0e000c;
        public static final int textView1=0x7f0e0118;
        public static final int top=0x7f0e0015;
        public static final int topBarLayout=0x7f0e01e5;
        public static final int tw__allow_btn=0x7f0e01d5;
        public static final int tw__author_attribution=0x7f0e01e1;
        public static final int tw__not_now_btn=0x7f0e01d4;
        public static final int tw__share_email_desc=0x7f0e01d3;
        public static final int tw__spinner=0x7f0e01d1;
        public static final int tw__tweet_author_avatar=0x7f0e01d9;
        public static final int tw__tweet_author_full_name=0x7f0e01da;
        public static final int tw__tweet_author_screen_name=0x7f0e01dd;
        public static final int tw__tweet_author_verified=0x7f0e01db;
        public static final int tw__tweet_media=0x7f0e01d7;
        public static final int tw__tweet_retweeted_by=0x7f0e01d8;
        public static final int tw__tweet_share=0x7f0e01e0;
        public static final int tw__tweet_text=0x7f0e01df;
        public static final int tw__tweet_timestamp=0x7f0e01de;
        public static final int tw__tweet_view=0x7f0e01d6;
        public static final int tw__twitter_logo=0x7f0e01dc;
        public static final int tw__web_view=0x7f0e01d0;
        public static final int view1=0x7f0e0098;
        public static final int width=0x7f0e001a;
	};
	public static final class drawable {
        public static final int abs__dialog_full_holo_dark=0x7f020000;
        public static final int abs__dialog_full_holo_light=0x7f020001;
        public static final int abs__list_activated_holo=0x7f020002;
        public static final int abs__list_divider_holo_dark=0x7f020003;
        public static final int abs__list_divider_holo_light=0x7f020004;
        public static final int abs__list_focused_holo=0x7f020005;
        public static final int abs__list_longpressed_holo=0x7f020006;
        public static final int abs__list_pressed_holo_dark=0x7f020007;
        public static final int abs__list_pressed_holo_light=0x7f020008;
        public static final int abs__list_selector_background_transition_holo_dark=0x7f020009;
        public static final int abs__list_selector_disabled_holo_dark=0x7f02000a;
        public static final int abs__list_selector_disabled_holo_light=0x7f02000b;
        public static final int abs__list_selector_holo_light=0x7f02000c;
        public static final int btn_block=0x7f02000d;
        public static final int btn_block_default=0x7f02000e;
        public static final int btn_block_pressed=0x7f02000f;
        public static final int btn_blue_border=0x7f020010;
        public static final int btn_blue_border_default=0x7f020011;
        public static final int btn_blue_border_pressed=0x7f020012;
        public static final int btn_check_holo_light=0x7f020013;
        public static final int btn_check_off_disabled_holo_light=0x7f020014;
        public static final int btn_check_off_disabled_holo_white=0x7f020015;
        public static final int btn_check_off_holo_light=0x7f020016;
        public static final int btn_check_off_holo_white=0x7f020017;
        public static final int btn_check_off_pressed_holo_light=0x7f020018;
        public static final int btn_check_off_pressed_holo_white=0x7f020019;
        public static final int btn_check_on_holo_light=0x7f02001a;
        public static final int btn_check_on_holo_white=0x7f02001b;
        public static final int btn_check_on_pressed_holo_light=0x7f02001c;
        public static final int btn_check_on_pressed_holo_white=0x7f02001d;
        public static final int btn_dark_blue_border=0x7f02001e;
        public static final int btn_dark_blue_border_default=0x7f02001f;
        public static final int btn_dark_blue_border_pressed=0x7f020020;
        public static final int btn_default_disabled_focused_holo_light=0x7f020021;
        public static final int btn_default_disabled_holo_light=0x7f020022;
        public static final int btn_default_focused_holo_light=0x7f020023;
        public static final int btn_default_holo_light=0x7f020024;
        public static final int btn_default_holo_lightblue=0x7f020025;
        public static final int btn_default_normal_holo_light=0x7f020026;
        public static final int btn_default_pressed_holo_light=0x7f020027;
        public static final int btn_green=0x7f020028;
        public static final int btn_light=0x7f020029;
        public static final int btn_pin_pad=0x7f02002a;
        public static final int btn_radio_holo_light=0x7f02002b;
        public static final int btn_radio_off_holo_light=0x7f02002c;
        public static final int btn_radio_on_holo_light=0x7f02002d;
        public static final int btn_radio_on_pressed_holo_light=0x7f02002e;
        public static final int btn_red=0x7f02002f;
        public static final int btn_switcher=0x7f020030;
        public static final int btn_voidlightblue=0x7f020031;
        public static final int btn_voidwhite=0x7f020032;
        public static final int btn_white=0x7f020033;
        public static final int com_facebook_button_blue=0x7f020034;
        public static final int com_facebook_button_blue_focused=0x7f020035;
        public static final int com_facebook_button_blue_normal=0x7f020036;
        public static final int com_facebook_button_blue_pressed=0x7f020037;
        public static final int com_facebook_button_check=0x7f020038;
        public static final int com_facebook_button_check_off=0x7f020039;
        public static final int com_facebook_button_check_on=0x7f02003a;
        public static final int com_facebook_button_grey_focused=0x7f02003b;
        public static final int com_facebook_button_grey_normal=0x7f02003c;
        public static final int com_facebook_button_grey_pressed=0x7f02003d;
        public static final int com_facebook_button_like=0x7f02003e;
        public static final int com_facebook_button_like_background=0x7f02003f;
        public static final int com_facebook_button_like_background_selected=0x7f020040;
        public static final int com_facebook_button_like_icon=0x7f020041;
        public static final int com_facebook_button_like_icon_selected=0x7f020042;
        public static final int com_facebook_button_like_pressed=0x7f020043;
        public static final int com_facebook_button_like_selected=0x7f020044;
        public static final int com_facebook_close=0x7f020045;
        public static final int com_facebook_inverse_icon=0x7f020046;
        public static final int com_facebook_list_divider=0x7f020047;
        public static final int com_facebook_list_section_header_background=0x7f020048;
        public static final int com_facebook_loginbutton_silver=0x7f020049;
        public static final int com_facebook_logo=0x7f02004a;
        public static final int com_facebook_picker_default_separator_color=0x7f0202d9;
        public static final int com_facebook_picker_item_background=0x7f02004b;
        public static final int com_facebook_picker_list_focused=0x7f02004c;
        public static final int com_facebook_picker_list_longpressed=0x7f02004d;
        public static final int com_facebook_picker_list_pressed=0x7f02004e;
        public static final int com_facebook_picker_list_selector=0x7f02004f;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020050;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020051;
        public static final int com_facebook_picker_magnifier=0x7f020052;
        public static final int com_facebook_picker_top_button=0x7f020053;
        public static final int com_facebook_place_default_icon=0x7f020054;
        public static final int com_facebook_profile_default_icon=0x7f020055;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020056;
        public static final int com_facebook_profile_picture_blank_square=0x7f020057;
        public static final int com_facebook_tooltip_black_background=0x7f020058;
        public static final int com_facebook_tooltip_black_bottomnub=0x7f020059;
        public static final int com_facebook_tooltip_black_topnub=0x7f02005a;
        public static final int com_facebook_tooltip_black_xout=0x7f02005b;
        public static final int com_facebook_tooltip_blue_background=0x7f02005c;
        public static final int com_facebook_tooltip_blue_bottomnub=0x7f02005d;
        public static final int com_facebook_tooltip_blue_topnub=0x7f02005e;
        public static final int com_facebook_tooltip_blue_xout=0x7f02005f;
        public static final int com_facebook_top_background=0x7f020060;
        public static final int com_facebook_top_button=0x7f020061;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020062;
        public static final int common_full_open_on_phone=0x7f020063;
        public static final int common_ic_googleplayservices=0x7f020064;
        public static final int common_signin_btn_icon_dark=0x7f020065;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020066;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020067;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020068;
        public static final int common_signin_btn_icon_disabled_light=0x7f020069;
        public static final int common_signin_btn_icon_focus_dark=0x7f02006a;
        public static final int common_signin_btn_icon_focus_light=0x7f02006b;
        public static final int common_signin_btn_icon_light=0x7f02006c;
        public static final int common_signin_btn_icon_normal_dark=0x7f02006d;
        public static final int common_signin_btn_icon_normal_light=0x7f02006e;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02006f;
        public static final int common_signin_btn_icon_pressed_light=0x7f020070;
        public static final int common_signin_btn_text_dark=0x7f020071;
        public static final int common_signin_btn_text_disabled_dark=0x7f020072;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020073;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020074;
        public static final int common_signin_btn_text_disabled_light=0x7f020075;
        public static final int common_signin_btn_text_focus_dark=0x7f020076;
        public static final int common_signin_btn_text_focus_light=0x7f020077;
        public static final int common_signin_btn_text_light=0x7f020078;
        public static final int common_signin_btn_text_normal_dark=0x7f020079;
        public static final int common_signin_btn_text_normal_light=0x7f02007a;
        public static final int common_signin_btn_text_pressed_dark=0x7f02007b;
        public static final int common_signin_btn_text_pressed_light=0x7f02007c;
        public static final int dgts__addressbook_header=0x7f02007d;
        public static final int dgts__digits_btn=0x7f02007e;
        public static final int dgts__digits_btn_default=0x7f02007f;
        public static final int dgts__digits_btn_pressed=0x7f020080;
        public static final int dgts__ic_success=0x7f020081;
        public static final int dgts__login_header=0x7f020082;
        public static final int dgts__logo=0x7f020083;
        public static final int dgts__logo_name=0x7f020084;
        public static final int dgts__spinner_dark=0x7f020085;
        public static final int dgts__spinner_light=0x7f020086;
        public static final int edit_text_holo_dark=0x7f020087;
        public static final int edit_text_holo_light=0x7f020088;
        public static final int fast_message_close=0x7f020089;
        public static final int fast_message_goto_chat=0x7f02008a;
        public static final int ft_action_bar_shadow=0x7f02008b;
        public static final int ft_action_bar_up_arrow=0x7f02008c;
        public static final int ft_avatar_border_overlay=0x7f02008d;
        public static final int ft_avatar_preset_anchor=0x7f02008e;
        public static final int ft_avatar_preset_apple=0x7f02008f;
        public static final int ft_avatar_preset_atom=0x7f020090;
        public static final int ft_avatar_preset_ball=0x7f020091;
        public static final int ft_avatar_preset_balloon=0x7f020092;
        public static final int ft_avatar_preset_bear=0x7f020093;
        public static final int ft_avatar_preset_boat=0x7f020094;
        public static final int ft_avatar_preset_bow=0x7f020095;
        public static final int ft_avatar_preset_car=0x7f020096;
        public static final int ft_avatar_preset_cat=0x7f020097;
        public static final int ft_avatar_preset_cherry=0x7f020098;
        public static final int ft_avatar_preset_chicken=0x7f020099;
        public static final int ft_avatar_preset_clever=0x7f02009a;
        public static final int ft_avatar_preset_cloud=0x7f02009b;
        public static final int ft_avatar_preset_coffee=0x7f02009c;
        public static final int ft_avatar_preset_crown=0x7f02009d;
        public static final int ft_avatar_preset_dog=0x7f02009e;
        public static final int ft_avatar_preset_egg=0x7f02009f;
        public static final int ft_avatar_preset_fish=0x7f0200a0;
        public static final int ft_avatar_preset_flower=0x7f0200a1;
        public static final int ft_avatar_preset_hedgehog=0x7f0200a2;
        public static final int ft_avatar_preset_helicopter=0x7f0200a3;
        public static final int ft_avatar_preset_maple=0x7f0200a4;
        public static final int ft_avatar_preset_octopus=0x7f0200a5;
        public static final int ft_avatar_preset_palm=0x7f0200a6;
        public static final int ft_avatar_preset_panda=0x7f0200a7;
        public static final int ft_avatar_preset_plane=0x7f0200a8;
        public static final int ft_avatar_preset_pumpkin=0x7f0200a9;
        public static final int ft_avatar_preset_rocket=0x7f0200aa;
        public static final int ft_avatar_preset_sheriff=0x7f0200ab;
        public static final int ft_avatar_preset_snow=0x7f0200ac;
        public static final int ft_avatar_preset_spiral=0x7f0200ad;
        public static final int ft_avatar_preset_spot=0x7f0200ae;
        public static final int ft_avatar_preset_strawberry=0x7f0200af;
        public static final int ft_avatar_preset_sun=0x7f0200b0;
        public static final int ft_avatar_preset_train=0x7f0200b1;
        public static final int ft_avatar_preset_tree=0x7f0200b2;
        public static final int ft_avatar_preset_tulip=0x7f0200b3;
        public static final int ft_avatar_preset_umbrella=0x7f0200b4;
        public static final int ft_avatar_preset_whale=0x7f0200b5;
        public static final int ft_avatar_rect=0x7f0200b6;
        public static final int ft_bottom_bar_back=0x7f0200b7;
        public static final int ft_btn_invite_contacts=0x7f0200b8;
        public static final int ft_btn_invite_contacts_normal=0x7f0200b9;
        public static final int ft_btn_invite_contacts_pressed=0x7f0200ba;
        public static final int ft_btn_invite_facebook=0x7f0200bb;
        public static final int ft_btn_invite_facebook_normal=0x7f0200bc;
        public static final int ft_btn_invite_facebook_pressed=0x7f0200bd;
        public static final int ft_btn_invite_other=0x7f0200be;
        public static final int ft_btn_invite_other_normal=0x7f0200bf;
        public static final int ft_btn_invite_other_pressed=0x7f0200c0;
        public static final int ft_btn_invite_twitter=0x7f0200c1;
        public static final int ft_btn_invite_twitter_normal=0x7f0200c2;
        public static final int ft_btn_invite_twitter_pressed=0x7f0200c3;
        public static final int ft_btn_profile_facebook=0x7f0200c4;
        public static final int ft_btn_profile_facebook_normal=0x7f0200c5;
        public static final int ft_btn_profile_facebook_pressed=0x7f0200c6;
        public static final int ft_btn_profile_google=0x7f0200c7;
        public static final int ft_btn_profile_google_normal=0x7f0200c8;
        public static final int ft_btn_profile_google_pressed=0x7f0200c9;
        public static final int ft_btn_profile_twitter=0x7f0200ca;
        public static final int ft_btn_profile_twitter_normal=0x7f0200cb;
        public static final int ft_btn_profile_twitter_pressed=0x7f0200cc;
        public static final int ft_btn_profile_vk=0x7f0200cd;
        public static final int ft_btn_profile_vk_normal=0x7f0200ce;
        public static final int ft_btn_profile_vk_pressed=0x7f0200cf;
        public static final int ft_button_holo_light_normal=0x7f0200d0;
        public static final int ft_button_holo_light_pressed=0x7f0200d1;
        public static final int ft_button_holo_lightblue_normal=0x7f0200d2;
        public static final int ft_button_holo_lightblue_pressed=0x7f0200d3;
        public static final int ft_button_light_normal=0x7f0200d4;
        public static final int ft_button_light_pressed=0x7f0200d5;
        public static final int ft_button_red_normal=0x7f0200d6;
        public static final int ft_button_red_pressed=0x7f0200d7;
        public static final int ft_chat_bottom_btn_disabled=0x7f0200d8;
        public static final int ft_chat_bottom_btn_normal=0x7f0200d9;
        public static final int ft_chat_bottom_btn_pressed=0x7f0200da;
        public static final int ft_chat_bottom_btn_selected=0x7f0200db;
        public static final int ft_chat_bottom_button=0x7f0200dc;
        public static final int ft_chat_bottom_input=0x7f0200dd;
        public static final int ft_chat_bottom_input_disabled=0x7f0200de;
        public static final int ft_chat_bottom_input_normal=0x7f0200df;
        public static final int ft_chat_bottom_input_selected=0x7f0200e0;
        public static final int ft_combo_light_focused=0x7f0200e1;
        public static final int ft_combo_light_normal=0x7f0200e2;
        public static final int ft_combo_light_pressed=0x7f0200e3;
        public static final int ft_dialog_back=0x7f0200e4;
        public static final int ft_edittext_holo_light_focused=0x7f0200e5;
        public static final int ft_edittext_holo_light_normal=0x7f0200e6;
        public static final int ft_edittext_holo_light_pressed=0x7f0200e7;
        public static final int ft_edittext_light_back=0x7f0200e8;
        public static final int ft_emoji_hdpi_1=0x7f0200e9;
        public static final int ft_emoji_hdpi_2=0x7f0200ea;
        public static final int ft_emoji_hdpi_3=0x7f0200eb;
        public static final int ft_emoji_hdpi_4=0x7f0200ec;
        public static final int ft_emoji_hdpi_5=0x7f0200ed;
        public static final int ft_emoji_mdpi_1=0x7f0200ee;
        public static final int ft_emoji_mdpi_2=0x7f0200ef;
        public static final int ft_emoji_mdpi_3=0x7f0200f0;
        public static final int ft_emoji_mdpi_4=0x7f0200f1;
        public static final int ft_emoji_mdpi_5=0x7f0200f2;
        public static final int ft_emoji_xhdpi_1=0x7f0200f3;
        public static final int ft_emoji_xhdpi_2=0x7f0200f4;
        public static final int ft_emoji_xhdpi_3=0x7f0200f5;
        public static final int ft_emoji_xhdpi_4=0x7f0200f6;
        public static final int ft_emoji_xhdpi_5=0x7f0200f7;
        public static final int ft_google_play_icon=0x7f0200f8;
        public static final int ft_ic_accept=0x7f0200f9;
        public static final int ft_ic_add=0x7f0200fa;
        public static final int ft_ic_add_chat=0x7f0200fb;
        public static final int ft_ic_add_contact=0x7f0200fc;
        public static final int ft_ic_add_content=0x7f0200fd;
        public static final int ft_ic_add_content_close=0x7f0200fe;
        public static final int ft_ic_add_content_close_keyboard=0x7f0200ff;
        public static final int ft_ic_add_holo_light=0x7f020100;
        public static final int ft_ic_add_location=0x7f020101;
        public static final int ft_ic_add_muc_user=0x7f020102;
        public static final int ft_ic_add_other=0x7f020103;
        public static final int ft_ic_add_photo=0x7f020104;
        public static final int ft_ic_add_picture=0x7f020105;
        public static final int ft_ic_add_to_ignore_list=0x7f020106;
        public static final int ft_ic_add_to_visible_list=0x7f020107;
        public static final int ft_ic_add_voice=0x7f020108;
        public static final int ft_ic_add_voice_fast=0x7f020109;
        public static final int ft_ic_add_voice_slow=0x7f02010a;
        public static final int ft_ic_albums=0x7f02010b;
        public static final int ft_ic_all_files=0x7f02010c;
        public static final int ft_ic_attach_audio=0x7f02010d;
        public static final int ft_ic_attach_contact=0x7f02010e;
        public static final int ft_ic_attach_file=0x7f02010f;
        public static final int ft_ic_attach_list_arrow_left=0x7f020110;
        public static final int ft_ic_attach_list_arrow_right=0x7f020111;
        public static final int ft_ic_attach_location=0x7f020112;
        public static final int ft_ic_attach_photo=0x7f020113;
        public static final int ft_ic_attach_picture=0x7f020114;
        public static final int ft_ic_attach_sticker=0x7f020115;
        public static final int ft_ic_attach_video=0x7f020116;
        public static final int ft_ic_audio_mic_active=0x7f020117;
        public static final int ft_ic_audio_mic_active_fast=0x7f020118;
        public static final int ft_ic_audio_mic_normal=0x7f020119;
        public static final int ft_ic_audio_pause=0x7f02011a;
        public static final int ft_ic_audio_play=0x7f02011b;
        public static final int ft_ic_audio_send=0x7f02011c;
        public static final int ft_ic_audio_send_disabled=0x7f02011d;
        public static final int ft_ic_audio_send_normal=0x7f02011e;
        public static final int ft_ic_audio_try_again=0x7f02011f;
        public static final int ft_ic_audio_try_again_disabled=0x7f020120;
        public static final int ft_ic_audio_try_again_normal=0x7f020121;
        public static final int ft_ic_backspace=0x7f020122;
        public static final int ft_ic_backspace_pin=0x7f020123;
        public static final int ft_ic_call=0x7f020124;
        public static final int ft_ic_cancel=0x7f020125;
        public static final int ft_ic_chat=0x7f020126;
        public static final int ft_ic_chat_send=0x7f020127;
        public static final int ft_ic_chat_video_small=0x7f020128;
        public static final int ft_ic_check_all=0x7f020129;
        public static final int ft_ic_contact_in=0x7f02012a;
        public static final int ft_ic_contact_out=0x7f02012b;
        public static final int ft_ic_contacts=0x7f02012c;
        public static final int ft_ic_delete=0x7f02012d;
        public static final int ft_ic_device_android=0x7f02012e;
        public static final int ft_ic_device_apple=0x7f02012f;
        public static final int ft_ic_device_browser=0x7f020130;
        public static final int ft_ic_device_windows=0x7f020131;
        public static final int ft_ic_dir=0x7f020132;
        public static final int ft_ic_download=0x7f020133;
		public static final int ft_ic_edit = 0x7f020134;
		public static final int ft_ic_edit_big = 0x7f020135;
		public static final int ft_ic_facebook = 0x7f020136;
		public static final int ft_ic_fast_message_close = 0x7f020137;
		public static final int ft_ic_fast_message_close_pressed = 0x7f020138;
		public static final int ft_ic_fast_message_goto_chat = 0x7f020139;
		public static final int ft_ic_fast_message_goto_chat_pressed = 0x7f02013a;
		public static final int ft_ic_fast_message_next = 0x7f02013b;
		public static final int ft_ic_fast_message_prev = 0x7f02013c;
		public static final int ft_ic_fast_message_video_preview = 0x7f02013d;
		public static final int ft_ic_fast_message_voice = 0x7f02013e;
		public static final int ft_ic_file = 0x7f02013f;
		public static final int ft_ic_file_in = 0x7f020140;
		public static final int ft_ic_file_out = 0x7f020141;
		public static final int ft_ic_files = 0x7f020142;
		public static final int ft_ic_files_in = 0x7f020143;
		public static final int ft_ic_files_out = 0x7f020144;
		public static final int ft_ic_google = 0x7f020145;
		public static final int ft_ic_gps_by_bus = 0x7f020146;
		public static final int ft_ic_gps_by_car = 0x7f020147;
		public static final int ft_ic_gps_by_step = 0x7f020148;
		public static final int ft_ic_in_text_remove_icon = 0x7f020149;
		public static final int ft_ic_in_text_search_icon = 0x7f02014a;
		public static final int ft_ic_incoming_voice = 0x7f02014b;
		public static final int ft_ic_invite_contacts = 0x7f02014c;
		public static final int ft_ic_invite_facebook = 0x7f02014d;
		public static final int ft_ic_invite_friends = 0x7f02014e;
		public static final int ft_ic_invite_more = 0x7f02014f;
		public static final int ft_ic_invite_twitter = 0x7f020150;
		public static final int ft_ic_loader_blue = 0x7f020151;
		public static final int ft_ic_loader_white = 0x7f020152;
		public static final int ft_ic_loader_white_animated = 0x7f020153;
		public static final int ft_ic_map_pin = 0x7f020154;
		public static final int ft_ic_menu = 0x7f020155;
		public static final int ft_ic_message_notify = 0x7f020156;
		public static final int ft_ic_message_state_delivered = 0x7f020157;
		public static final int ft_ic_message_state_sent = 0x7f020158;
		public static final int ft_ic_message_state_undefined = 0x7f020159;
		public static final int ft_ic_mic_blue = 0x7f02015a;
		public static final int ft_ic_mic_green = 0x7f02015b;
		public static final int ft_ic_micro_contact = 0x7f02015c;
		public static final int ft_ic_micro_file = 0x7f02015d;
		public static final int ft_ic_micro_image = 0x7f02015e;
		public static final int ft_ic_micro_map = 0x7f02015f;
		public static final int ft_ic_micro_sticker = 0x7f020160;
		public static final int ft_ic_micro_video = 0x7f020161;
		public static final int ft_ic_micro_voice = 0x7f020162;
		public static final int ft_ic_muc_users_invite_b = 0x7f020163;
		public static final int ft_ic_muc_users_invite_g = 0x7f020164;
		public static final int ft_ic_muc_users_remove_b = 0x7f020165;
		public static final int ft_ic_muc_users_remove_blue = 0x7f020166;
		public static final int ft_ic_muc_users_remove_g = 0x7f020167;
		public static final int ft_ic_muc_users_remove_gray = 0x7f020168;
		public static final int ft_ic_multi = 0x7f020169;
		public static final int ft_ic_notification_activate_black = 0x7f02016a;
		public static final int ft_ic_notification_activate_grey = 0x7f02016b;
		public static final int ft_ic_notification_activate_white = 0x7f02016c;
		public static final int ft_ic_notification_cloud_dark = 0x7f02016d;
		public static final int ft_ic_notification_cloud_light = 0x7f02016e;
		public static final int ft_ic_notification_conference_dark = 0x7f02016f;
		public static final int ft_ic_notification_conference_grey = 0x7f020170;
		public static final int ft_ic_notification_conference_light = 0x7f020171;
		public static final int ft_ic_notification_deactivate_black = 0x7f020172;
		public static final int ft_ic_notification_deactivate_grey = 0x7f020173;
		public static final int ft_ic_notification_deactivate_white = 0x7f020174;
		public static final int ft_ic_notification_friend_dark = 0x7f020175;
		public static final int ft_ic_notification_friend_grey = 0x7f020176;
		public static final int ft_ic_notification_friend_joined_grey = 0x7f020177;
		public static final int ft_ic_notification_friend_joined_light = 0x7f020178;
		public static final int ft_ic_notification_friend_light = 0x7f020179;
		public static final int ft_ic_notification_message_dark = 0x7f02017a;
		public static final int ft_ic_notification_message_grey = 0x7f02017b;
		public static final int ft_ic_notification_message_light = 0x7f02017c;
		public static final int ft_ic_outgoing_voice = 0x7f02017d;
		public static final int ft_ic_pencil = 0x7f02017e;
		public static final int ft_ic_pin = 0x7f02017f;
		public static final int ft_ic_pin_active = 0x7f020180;
		public static final int ft_ic_playback_track_thumb = 0x7f020181;
		public static final int ft_ic_playback_track_thumb_gray = 0x7f020182;
		public static final int ft_ic_privacy_ignored = 0x7f020183;
		public static final int ft_ic_privacy_visible = 0x7f020184;
		public static final int ft_ic_profile = 0x7f020185;
		public static final int ft_ic_profile_facebook = 0x7f020186;
		public static final int ft_ic_profile_google = 0x7f020187;
		public static final int ft_ic_profile_twitter = 0x7f020188;
		public static final int ft_ic_profile_vk = 0x7f020189;
		public static final int ft_ic_promo = 0x7f02018a;
		public static final int ft_ic_promo_back = 0x7f02018b;
		public static final int ft_ic_promo_back_tiled = 0x7f02018c;
		public static final int ft_ic_quote = 0x7f02018d;
		public static final int ft_ic_remove = 0x7f02018e;
		public static final int ft_ic_remove_ignored_list = 0x7f02018f;
		public static final int ft_ic_remove_visible_list = 0x7f020190;
		public static final int ft_ic_resend = 0x7f020191;
		public static final int ft_ic_search = 0x7f020192;
		public static final int ft_ic_send_email = 0x7f020193;
		public static final int ft_ic_settings = 0x7f020194;
		public static final int ft_ic_settings_account = 0x7f020195;
		public static final int ft_ic_settings_add_friends = 0x7f020196;
		public static final int ft_ic_settings_blacklist = 0x7f020197;
		public static final int ft_ic_settings_notifications = 0x7f020198;
		public static final int ft_ic_settings_privacy = 0x7f020199;
		public static final int ft_ic_settings_stickers = 0x7f02019a;
		public static final int ft_ic_share = 0x7f02019b;
		public static final int ft_ic_show_old_chats = 0x7f02019c;
		public static final int ft_ic_smileys_selector_active_page = 0x7f02019d;
		public static final int ft_ic_smileys_selector_page = 0x7f02019e;
		public static final int ft_ic_smileys_tab_bell = 0x7f02019f;
		public static final int ft_ic_smileys_tab_car = 0x7f0201a0;
		public static final int ft_ic_smileys_tab_flower = 0x7f0201a1;
		public static final int ft_ic_smileys_tab_recent = 0x7f0201a2;
		public static final int ft_ic_smileys_tab_smile = 0x7f0201a3;
		public static final int ft_ic_smileys_tab_wtf = 0x7f0201a4;
		public static final int ft_ic_sort = 0x7f0201a5;
		public static final int ft_ic_splash_dot = 0x7f0201a6;
		public static final int ft_ic_splash_dot_active = 0x7f0201a7;
		public static final int ft_ic_status = 0x7f0201a8;
		public static final int ft_ic_status_away = 0x7f0201a9;
		public static final int ft_ic_status_invisible = 0x7f0201aa;
		public static final int ft_ic_status_occupied = 0x7f0201ab;
		public static final int ft_ic_status_offline = 0x7f0201ac;
		public static final int ft_ic_status_offline_mobile = 0x7f0201ad;
		public static final int ft_ic_status_online = 0x7f0201ae;
		public static final int ft_ic_stickers_add_to_collection = 0x7f0201af;
		public static final int ft_ic_stickers_check = 0x7f0201b0;
		public static final int ft_ic_stickers_icon = 0x7f0201b1;
		public static final int ft_ic_stickers_icon_active = 0x7f0201b2;
		public static final int ft_ic_stickers_icon_sort = 0x7f0201b3;
		public static final int ft_ic_stickers_remove_from_collection = 0x7f0201b4;
		public static final int ft_ic_stickers_store = 0x7f0201b5;
		public static final int ft_ic_tab_smileys_bell = 0x7f0201b6;
		public static final int ft_ic_tab_smileys_car = 0x7f0201b7;
		public static final int ft_ic_tab_smileys_flower = 0x7f0201b8;
		public static final int ft_ic_tab_smileys_recent = 0x7f0201b9;
		public static final int ft_ic_tab_smileys_smile = 0x7f0201ba;
		public static final int ft_ic_tab_smileys_wtf = 0x7f0201bb;
		public static final int ft_ic_try_again_img = 0x7f0201bc;
		public static final int ft_ic_try_again_in = 0x7f0201bd;
		public static final int ft_ic_try_again_out = 0x7f0201be;
		public static final int ft_ic_try_again_voice = 0x7f0201bf;
		public static final int ft_ic_twitter = 0x7f0201c0;
		public static final int ft_ic_user_info = 0x7f0201c1;
		public static final int ft_ic_video_overlay = 0x7f0201c2;
		public static final int ft_ic_video_pause = 0x7f0201c3;
		public static final int ft_ic_video_play = 0x7f0201c4;
		public static final int ft_ic_vk = 0x7f0201c5;
		public static final int ft_ic_voice_pause = 0x7f0201c6;
		public static final int ft_ic_voice_play = 0x7f0201c7;
		public static final int ft_ic_watermark_favorites = 0x7f0201c8;
		public static final int ft_ic_watermark_no_photo = 0x7f0201c9;
		public static final int ft_ic_watermark_recent = 0x7f0201ca;
		public static final int ft_img_add_content_attach_back = 0x7f0201cb;
		public static final int ft_img_add_content_overlay_btns_divider = 0x7f0201cc;
		public static final int ft_img_add_content_smileys_back = 0x7f0201cd;
		public static final int ft_img_alphabet_background = 0x7f0201ce;
		public static final int ft_img_alphabet_symbol_preview_background = 0x7f0201cf;
		public static final int ft_img_app_logo = 0x7f0201d0;
		public static final int ft_img_bottom_bar_background = 0x7f0201d1;
		public static final int ft_img_chat_bottom_bar = 0x7f0201d2;
		public static final int ft_img_chat_btn_normal = 0x7f0201d3;
		public static final int ft_img_chat_time_line_left = 0x7f0201d4;
		public static final int ft_img_chat_time_line_right = 0x7f0201d5;
		public static final int ft_img_composing_hint_background = 0x7f0201d6;
		public static final int ft_img_contacts_separator_back = 0x7f0201d7;
		public static final int ft_img_counter_bubble = 0x7f0201d8;
		public static final int ft_img_counter_bubble_blue = 0x7f0201d9;
		public static final int ft_img_default_avatar = 0x7f0201da;
		public static final int ft_img_default_friend_request = 0x7f0201db;
		public static final int ft_img_divider = 0x7f0201dc;
		public static final int ft_img_down_shadow = 0x7f0201dd;
		public static final int ft_img_empty_chats_list = 0x7f0201de;
		public static final int ft_img_fast_message_back = 0x7f0201df;
		public static final int ft_img_fast_message_content_overlay = 0x7f0201e0;
		public static final int ft_img_flying_date = 0x7f0201e1;
		public static final int ft_img_flying_date_background = 0x7f0201e2;
		public static final int ft_img_gradient_wnd_background = 0x7f0201e3;
		public static final int ft_img_gradient_wnd_background_tile = 0x7f0201e4;
		public static final int ft_img_horizontal_hairline = 0x7f0201e5;
		public static final int ft_img_huge_scrollbar_vertical_track = 0x7f0201e6;
		public static final int ft_img_image_dummy_in = 0x7f0201e7;
		public static final int ft_img_image_dummy_out = 0x7f0201e8;
		public static final int ft_img_inchat_button_disabled = 0x7f0201e9;
		public static final int ft_img_inchat_button_normal = 0x7f0201ea;
		public static final int ft_img_inchat_button_pressed = 0x7f0201eb;
		public static final int ft_img_invite_friends_back = 0x7f0201ec;
		public static final int ft_img_list_divider_hairline = 0x7f0201ed;
		public static final int ft_img_list_divider_holo_light = 0x7f0201ee;
		public static final int ft_img_list_overscroll_progress = 0x7f0201ef;
		public static final int ft_img_list_separator_padd = 0x7f0201f0;
		public static final int ft_img_many_friend_requests = 0x7f0201f1;
		public static final int ft_img_map_action_separator = 0x7f0201f2;
		public static final int ft_img_map_address_back_in = 0x7f0201f3;
		public static final int ft_img_map_address_back_out = 0x7f0201f4;
		public static final int ft_img_map_address_balloon = 0x7f0201f5;
		public static final int ft_img_map_dummy = 0x7f0201f6;
		public static final int ft_img_muc_avatar = 0x7f0201f7;
		public static final int ft_img_muc_offline_avatar = 0x7f0201f8;
		public static final int ft_img_muc_online_avatar = 0x7f0201f9;
		public static final int ft_img_notification_count_back_blue = 0x7f0201fa;
		public static final int ft_img_old_ver_warn_app_logo = 0x7f0201fb;
		public static final int ft_img_progress_background = 0x7f0201fc;
		public static final int ft_img_recent_big = 0x7f0201fd;
		public static final int ft_img_scrollbar_thumb = 0x7f0201fe;
		public static final int ft_img_search_bar_editext_back = 0x7f0201ff;
		public static final int ft_img_splash_page_1 = 0x7f020200;
		public static final int ft_img_splash_page_2 = 0x7f020201;
		public static final int ft_img_splash_page_3 = 0x7f020202;
		public static final int ft_img_splash_page_4 = 0x7f020203;
		public static final int ft_img_splash_page_5 = 0x7f020204;
		public static final int ft_img_switcher_off = 0x7f020205;
		public static final int ft_img_switcher_on = 0x7f020206;
		public static final int ft_img_thin_dialog_back = 0x7f020207;
		public static final int ft_img_top_bar_background = 0x7f020208;
		public static final int ft_img_unreaded_count_back = 0x7f020209;
		public static final int ft_img_up_shadow = 0x7f02020a;
		public static final int ft_img_video_dummy_in = 0x7f02020b;
		public static final int ft_img_video_dummy_out = 0x7f02020c;
		public static final int ft_img_view_pager_title_background = 0x7f02020d;
		public static final int ft_img_watermark_no_preview = 0x7f02020e;
		public static final int ft_img_wnd_background = 0x7f02020f;
		public static final int ft_in_text_mucuser_back = 0x7f020210;
		public static final int ft_inchat_button = 0x7f020211;
		public static final int ft_margin_list_divider = 0x7f020212;
		public static final int ft_muc_user_back = 0x7f020213;
		public static final int ft_muc_user_button = 0x7f020214;
		public static final int ft_muc_user_na_back = 0x7f020215;
		public static final int ft_muc_user_offline_button = 0x7f020216;
		public static final int ft_muc_users_back = 0x7f020217;
		public static final int ft_no_friends_requests_back = 0x7f020218;
		public static final int ft_old_ver_warn_background = 0x7f020219;
		public static final int ft_selected_grid_item = 0x7f02021a;
		public static final int ft_smiley_1f31f = 0x7f02021b;
		public static final int ft_smiley_1f339 = 0x7f02021c;
		public static final int ft_smiley_1f340 = 0x7f02021d;
		public static final int ft_smiley_1f34e = 0x7f02021e;
		public static final int ft_smiley_1f354 = 0x7f02021f;
		public static final int ft_smiley_1f36d = 0x7f020220;
		public static final int ft_smiley_1f370 = 0x7f020221;
		public static final int ft_smiley_1f378 = 0x7f020222;
		public static final int ft_smiley_1f37a = 0x7f020223;
		public static final int ft_smiley_1f381 = 0x7f020224;
		public static final int ft_smiley_1f388 = 0x7f020225;
		public static final int ft_smiley_1f389 = 0x7f020226;
		public static final int ft_smiley_1f393 = 0x7f020227;
		public static final int ft_smiley_1f3ae = 0x7f020228;
		public static final int ft_smiley_1f3c8 = 0x7f020229;
		public static final int ft_smiley_1f3e0 = 0x7f02022a;
		public static final int ft_smiley_1f3e2 = 0x7f02022b;
		public static final int ft_smiley_1f431 = 0x7f02022c;
		public static final int ft_smiley_1f436 = 0x7f02022d;
		public static final int ft_smiley_1f440 = 0x7f02022e;
		public static final int ft_smiley_1f44a = 0x7f02022f;
		public static final int ft_smiley_1f44c = 0x7f020230;
		public static final int ft_smiley_1f44d = 0x7f020231;
		public static final int ft_smiley_1f44e = 0x7f020232;
		public static final int ft_smiley_1f44f = 0x7f020233;
		public static final int ft_smiley_1f463 = 0x7f020234;
		public static final int ft_smiley_1f47d = 0x7f020235;
		public static final int ft_smiley_1f48b = 0x7f020236;
		public static final int ft_smiley_1f490 = 0x7f020237;
		public static final int ft_smiley_1f494 = 0x7f020238;
		public static final int ft_smiley_1f498 = 0x7f020239;
		public static final int ft_smiley_1f4a1 = 0x7f02023a;
		public static final int ft_smiley_1f4a3 = 0x7f02023b;
		public static final int ft_smiley_1f4a9 = 0x7f02023c;
		public static final int ft_smiley_1f4aa = 0x7f02023d;
		public static final int ft_smiley_1f4b0 = 0x7f02023e;
		public static final int ft_smiley_1f4bc = 0x7f02023f;
		public static final int ft_smiley_1f4fa = 0x7f020240;
		public static final int ft_smiley_1f525 = 0x7f020241;
		public static final int ft_smiley_1f5e1 = 0x7f020242;
		public static final int ft_smiley_1f5e2 = 0x7f020243;
		public static final int ft_smiley_1f5e3 = 0x7f020244;
		public static final int ft_smiley_1f5e4 = 0x7f020245;
		public static final int ft_smiley_1f5e5 = 0x7f020246;
		public static final int ft_smiley_1f5e6 = 0x7f020247;
		public static final int ft_smiley_1f602 = 0x7f020248;
		public static final int ft_smiley_1f603 = 0x7f020249;
		public static final int ft_smiley_1f604 = 0x7f02024a;
		public static final int ft_smiley_1f607 = 0x7f02024b;
		public static final int ft_smiley_1f608 = 0x7f02024c;
		public static final int ft_smiley_1f609 = 0x7f02024d;
		public static final int ft_smiley_1f60a = 0x7f02024e;
		public static final int ft_smiley_1f60d = 0x7f02024f;
		public static final int ft_smiley_1f60e = 0x7f020250;
		public static final int ft_smiley_1f60f = 0x7f020251;
		public static final int ft_smiley_1f610 = 0x7f020252;
		public static final int ft_smiley_1f612 = 0x7f020253;
		public static final int ft_smiley_1f613 = 0x7f020254;
		public static final int ft_smiley_1f614 = 0x7f020255;
		public static final int ft_smiley_1f618 = 0x7f020256;
		public static final int ft_smiley_1f61b = 0x7f020257;
		public static final int ft_smiley_1f61c = 0x7f020258;
		public static final int ft_smiley_1f61e = 0x7f020259;
		public static final int ft_smiley_1f61f = 0x7f02025a;
		public static final int ft_smiley_1f621 = 0x7f02025b;
		public static final int ft_smiley_1f622 = 0x7f02025c;
		public static final int ft_smiley_1f624 = 0x7f02025d;
		public static final int ft_smiley_1f629 = 0x7f02025e;
		public static final int ft_smiley_1f62e = 0x7f02025f;
		public static final int ft_smiley_1f632 = 0x7f020260;
		public static final int ft_smiley_1f634 = 0x7f020261;
		public static final int ft_smiley_1f686 = 0x7f020262;
		public static final int ft_smiley_1f697 = 0x7f020263;
		public static final int ft_smiley_1f6b2 = 0x7f020264;
		public static final int ft_smiley_2600 = 0x7f020265;
		public static final int ft_smiley_2601 = 0x7f020266;
		public static final int ft_smiley_260e = 0x7f020267;
		public static final int ft_smiley_2614 = 0x7f020268;
		public static final int ft_smiley_2615 = 0x7f020269;
		public static final int ft_smiley_263a = 0x7f02026a;
		public static final int ft_smiley_26a1 = 0x7f02026b;
		public static final int ft_smiley_26bd = 0x7f02026c;
		public static final int ft_smiley_26be = 0x7f02026d;
		public static final int ft_smiley_26f5 = 0x7f02026e;
		public static final int ft_smiley_2708 = 0x7f02026f;
		public static final int ft_smiley_270c = 0x7f020270;
		public static final int ft_smiley_2744 = 0x7f020271;
		public static final int ft_smiley_2764 = 0x7f020272;
		public static final int ft_state_blue_button_disabled = 0x7f020273;
		public static final int ft_state_blue_button_normal = 0x7f020274;
		public static final int ft_state_blue_button_pressed = 0x7f020275;
		public static final int ft_state_green_button_disabled = 0x7f020276;
		public static final int ft_state_green_button_normal = 0x7f020277;
		public static final int ft_state_green_button_pressed = 0x7f020278;
		public static final int ft_state_lightblue_button_normal = 0x7f020279;
		public static final int ft_state_lightblue_button_pressed = 0x7f02027a;
		public static final int ft_state_red_button_normal = 0x7f02027b;
		public static final int ft_state_red_button_pressed = 0x7f02027c;
		public static final int ft_state_voidblue_button_normal = 0x7f02027d;
		public static final int ft_state_voidblue_button_pressed = 0x7f02027e;
		public static final int ft_state_voidlightblue_button_normal = 0x7f02027f;
		public static final int ft_state_voidlightblue_button_pressed = 0x7f020280;
		public static final int ft_state_voidwhite_button_normal = 0x7f020281;
		public static final int ft_state_voidwhite_button_pressed = 0x7f020282;
		public static final int ft_state_white_button_normal = 0x7f020283;
		public static final int ft_state_white_button_pressed = 0x7f020284;
		public static final int ft_unreaded_badge_back = 0x7f020285;
		public static final int ft_unreaded_highlight_badge_back = 0x7f020286;
		public static final int ft_windows_background = 0x7f020287;
		public static final int ic_ab_app = 0x7f020288;
		public static final int ic_ab_done = 0x7f020289;
		public static final int ic_action_search = 0x7f02028a;
		public static final int ic_launcher = 0x7f02028b;
		public static final int ic_plusone_medium_off_client = 0x7f02028c;
		public static final int ic_plusone_small_off_client = 0x7f02028d;
		public static final int ic_plusone_standard_off_client = 0x7f02028e;
		public static final int ic_plusone_tall_off_client = 0x7f02028f;
		public static final int ind_progress_round_back = 0x7f020290;
		public static final int powered_by_google_dark = 0x7f020291;
		public static final int powered_by_google_light = 0x7f020292;
		public static final int progress_bg_holo_light = 0x7f020293;
		public static final int progress_dark = 0x7f020294;
		public static final int progress_horizontal_holo_light = 0x7f020295;
		public static final int progress_light = 0x7f020296;
		public static final int progress_medium_holo = 0x7f020297;
		public static final int progress_medium_holo_inverse = 0x7f020298;
		public static final int progress_primary_holo_light = 0x7f020299;
		public static final int progress_secondary_holo_light = 0x7f02029a;
		public static final int scroll_thumb_normal = 0x7f02029b;
		public static final int scroll_thumb_pressed = 0x7f02029c;
		public static final int shadow_bottom = 0x7f02029d;
		public static final int shadow_left = 0x7f02029e;
		public static final int shadow_right = 0x7f02029f;
		public static final int social_button_progress = 0x7f0202a0;
		public static final int spinner_48_inner_holo = 0x7f0202a1;
		public static final int spinner_48_inner_holo_inverse = 0x7f0202a2;
		public static final int spinner_48_outer_holo = 0x7f0202a3;
		public static final int spinner_background_holo_dark = 0x7f0202a4;
		public static final int spinner_background_holo_light = 0x7f0202a5;
		public static final int spinner_default_holo_dark = 0x7f0202a6;
		public static final int spinner_default_holo_light = 0x7f0202a7;
		public static final int spinner_disabled_holo_dark = 0x7f0202a8;
		public static final int spinner_disabled_holo_light = 0x7f0202a9;
		public static final int spinner_focused_holo_dark = 0x7f0202aa;
		public static final int spinner_focused_holo_light = 0x7f0202ab;
		public static final int spinner_pressed_holo_dark = 0x7f0202ac;
		public static final int spinner_pressed_holo_light = 0x7f0202ad;
		public static final int textfield_activated_holo_dark = 0x7f0202ae;
		public static final int textfield_activated_holo_light = 0x7f0202af;
		public static final int textfield_default_holo_dark = 0x7f0202b0;
		public static final int textfield_default_holo_light = 0x7f0202b1;
        public static final int textfield_disabled_focused_holo_dark=0x7f0202b2;
        public static final int textfield_disabled_focused_holo_light=0x7f0202b3;
        public static final int textfield_disabled_holo_dark=0x7f0202b4;
        public static final int textfield_disabled_holo_light=0x7f0202b5;
        public static final int textfield_focused_holo_dark=0x7f0202b6;
        public static final int textfield_focused_holo_light=0x7f0202b7;
        public static final int textfield_multiline_activated_holo_dark=0x7f0202b8;
        public static final int textfield_multiline_activated_holo_light=0x7f0202b9;
        public static final int textfield_multiline_default_holo_dark=0x7f0202ba;
        public static final int textfield_multiline_default_holo_light=0x7f0202bb;
        public static final int textfield_multiline_disabled_focused_holo_dark=0x7f0202bc;
        public static final int textfield_multiline_disabled_focused_holo_light=0x7f0202bd;
        public static final int textfield_multiline_disabled_holo_dark=0x7f0202be;
        public static final int textfield_multiline_disabled_holo_light=0x7f0202bf;
        public static final int textfield_multiline_focused_holo_dark=0x7f0202c0;
        public static final int textfield_multiline_focused_holo_light=0x7f0202c1;
        public static final int tw__bg_tweet=0x7f0202c2;
        public static final int tw__bg_tweet_compact=0x7f0202c3;
        public static final int tw__ic_logo_blue=0x7f0202c4;
        public static final int tw__ic_logo_default=0x7f0202c5;
        public static final int tw__ic_logo_white=0x7f0202c6;
        public static final int tw__ic_retweet_dark=0x7f0202c7;
        public static final int tw__ic_retweet_light=0x7f0202c8;
        public static final int tw__ic_tweet_photo_error_dark=0x7f0202c9;
        public static final int tw__ic_tweet_photo_error_light=0x7f0202ca;
        public static final int tw__ic_tweet_verified=0x7f0202cb;
        public static final int tw__login_btn=0x7f0202cc;
        public static final int tw__login_btn_default=0x7f0202cd;
        public static final int tw__login_btn_default_light=0x7f0202ce;
        public static final int tw__login_btn_disabled=0x7f0202cf;
        public static final int tw__login_btn_light=0x7f0202d0;
        public static final int tw__login_btn_pressed=0x7f0202d1;
        public static final int tw__login_btn_pressed_light=0x7f0202d2;
        public static final int tw__login_btn_text_color_light=0x7f0202d3;
        public static final int tw__share_email_header=0x7f0202d4;
        public static final int tw__transparent=0x7f0202d5;
        public static final int vk_clear_shape=0x7f0202d6;
        public static final int vk_gray_transparent_shape=0x7f0202d7;
        public static final int vk_share_send_button_background=0x7f0202d8;
	};
	public static final class dimen {
        public static final int com_facebook_likeboxcountview_border_radius=0x7f08000e;
        public static final int com_facebook_likeboxcountview_border_width=0x7f08000f;
        public static final int com_facebook_likeboxcountview_caret_height=0x7f080010;
        public static final int com_facebook_likeboxcountview_caret_width=0x7f080011;
        public static final int com_facebook_likeboxcountview_text_padding=0x7f080012;
        public static final int com_facebook_likeboxcountview_text_size=0x7f080013;
        public static final int com_facebook_likebutton_compound_drawable_padding=0x7f080014;
        public static final int com_facebook_likebutton_padding_bottom=0x7f080015;
        public static final int com_facebook_likebutton_padding_left=0x7f080016;
        public static final int com_facebook_likebutton_padding_right=0x7f080017;
        public static final int com_facebook_likebutton_padding_top=0x7f080018;
        public static final int com_facebook_likebutton_text_size=0x7f080019;
        public static final int com_facebook_likeview_edge_padding=0x7f08001a;
        public static final int com_facebook_likeview_internal_padding=0x7f08001b;
        public static final int com_facebook_likeview_text_size=0x7f08001c;
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f08001d;
        public static final int com_facebook_loginview_padding_bottom=0x7f08001e;
        public static final int com_facebook_loginview_padding_left=0x7f08001f;
        public static final int com_facebook_loginview_padding_right=0x7f080020;
        public static final int com_facebook_loginview_padding_top=0x7f080021;
        public static final int com_facebook_loginview_text_size=0x7f080022;
        public static final int com_facebook_picker_divider_width=0x7f080000;
        public static final int com_facebook_picker_place_image_size=0x7f080023;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f080024;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f080025;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f080026;
        public static final int com_facebook_tooltip_horizontal_padding=0x7f080027;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f080028;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f080029;
        public static final int dgts__country_code_margin_bottom=0x7f08002a;
        public static final int dgts__margin_bottom=0x7f08002b;
        public static final int dgts__padding_container=0x7f08002c;
        public static final int dgts__padding_title=0x7f08002d;
        public static final int dgts__permissions_margin_bottom=0x7f08002e;
        public static final int dgts__progress_bar_side_length=0x7f08002f;
        public static final int dgts__terms_text_size=0x7f080030;
        public static final int dgts__title_text_size=0x7f080031;
        public static final int ft_actionbar_arrow_size=0x7f080009;
        public static final int ft_actionbar_height=0x7f080006;
        public static final int ft_actionbar_icon_size=0x7f08000a;
        public static final int ft_add_content_overlay_height=0x7f080007;
        public static final int ft_add_content_overlay_min_height=0x7f080008;
        public static final int ft_add_content_overlay_page_indicator_height=0x7f080032;
        public static final int ft_avatar_in_message_view_side=0x7f080033;
        public static final int ft_avatar_preset_preview_side=0x7f080034;
        public static final int ft_avatar_round_radius=0x7f080035;
        public static final int ft_avatar_view_side=0x7f080036;
        public static final int ft_big_avatar_view_side=0x7f080037;
        public static final int ft_big_content_margin=0x7f080038;
        public static final int ft_big_icon_icon_or_big_icon_label_spacing=0x7f080039;
        public static final int ft_buttons_spacing=0x7f08003a;
        public static final int ft_chat_bubble_audio_height=0x7f08003b;
        public static final int ft_chat_bubble_audio_width=0x7f08003c;
        public static final int ft_chat_bubble_avatar_horiz_margin=0x7f08003d;
        public static final int ft_chat_bubble_content_action_panel=0x7f08003e;
        public static final int ft_chat_bubble_content_progress=0x7f08003f;
        public static final int ft_chat_bubble_content_side=0x7f080040;
        public static final int ft_chat_bubble_content_side_horiz=0x7f080041;
        public static final int ft_chat_bubble_file_side=0x7f080042;
        public static final int ft_chat_bubble_mask_side=0x7f080043;
        public static final int ft_chat_bubble_mask_side_alpha_region=0x7f080044;
        public static final int ft_chat_bubble_text_padding_bottom=0x7f080045;
        public static final int ft_chat_bubble_text_padding_left=0x7f080046;
        public static final int ft_chat_bubble_text_padding_right=0x7f080047;
        public static final int ft_chat_bubble_text_padding_top=0x7f080048;
        public static final int ft_chat_bubble_vertical_additional_margin=0x7f080049;
        public static final int ft_chat_bubble_vertical_additional_margin_muc=0x7f08004a;
        public static final int ft_chat_bubble_vertical_margin=0x7f08004b;
        public static final int ft_composing_monitor_height=0x7f08004c;
        public static final int ft_gallery_grid_margin=0x7f08004d;
        public static final int ft_gallery_grid_spacing=0x7f08004e;
        public static final int ft_help_actionbar_padding_right=0x7f08000b;
        public static final int ft_holo_divider_height=0x7f08004f;
        public static final int ft_holo_separator_label_padding=0x7f080050;
        public static final int ft_icon_icon_or_icon_label_spacing=0x7f080051;
        public static final int ft_list_items_padding=0x7f080052;
        public static final int ft_list_items_padding_big=0x7f080053;
        public static final int ft_logic_control_group_spacing=0x7f080054;
        public static final int ft_message_state_padding_right=0x7f080055;
        public static final int ft_message_state_padding_top=0x7f080056;
        public static final int ft_normal_content_margin=0x7f080057;
        public static final int ft_other_controls_spacing=0x7f080058;
        public static final int ft_profile_social_icon_size=0x7f080059;
        public static final int ft_small_content_margin=0x7f08005a;
        public static final int ft_small_list_items_padding=0x7f08005b;
        public static final int ft_small_text=0x7f08005c;
        public static final int ft_status_icon_padding=0x7f08005d;
        public static final int ft_status_icon_size=0x7f08005e;
        public static final int ft_status_icon_size_small=0x7f08005f;
        public static final int ft_tiny_content_margin=0x7f080060;
        public static final int ft_up_or_down_offset=0x7f080061;
        public static final int ft_wide_button_size=0x7f080062;
        public static final int tw__btn_bar_margin_left=0x7f080063;
        public static final int tw__btn_bar_margin_right=0x7f080064;
        public static final int tw__compact_tweet_attribution_line_margin_right=0x7f080065;
        public static final int tw__compact_tweet_avatar_margin_left=0x7f080066;
        public static final int tw__compact_tweet_avatar_margin_right=0x7f080067;
        public static final int tw__compact_tweet_avatar_margin_top=0x7f080068;
        public static final int tw__compact_tweet_container_padding_bottom=0x7f080069;
        public static final int tw__compact_tweet_container_padding_top=0x7f08006a;
        public static final int tw__compact_tweet_full_name_margin_top=0x7f08006b;
        public static final int tw__compact_tweet_logo_margin_right=0x7f08006c;
        public static final int tw__compact_tweet_logo_margin_top=0x7f08006d;
        public static final int tw__compact_tweet_media_aspect_ratio=0x7f08006e;
        public static final int tw__compact_tweet_media_margin_bottom=0x7f08006f;
        public static final int tw__compact_tweet_media_margin_right=0x7f080070;
        public static final int tw__compact_tweet_media_margin_top=0x7f080071;
        public static final int tw__compact_tweet_retweeted_by_drawable_padding=0x7f080072;
        public static final int tw__compact_tweet_retweeted_by_margin_bottom=0x7f080073;
        public static final int tw__compact_tweet_retweeted_by_margin_left=0x7f080074;
        public static final int tw__compact_tweet_retweeted_by_margin_top=0x7f080075;
        public static final int tw__compact_tweet_screen_name_layout_width=0x7f080076;
        public static final int tw__compact_tweet_screen_name_margin_bottom=0x7f080077;
        public static final int tw__compact_tweet_screen_name_margin_top=0x7f080078;
        public static final int tw__compact_tweet_screen_name_padding_left=0x7f080079;
        public static final int tw__compact_tweet_text_margin_left=0x7f08007a;
        public static final int tw__compact_tweet_text_margin_right=0x7f08007b;
        public static final int tw__compact_tweet_text_margin_top=0x7f08007c;
        public static final int tw__compact_tweet_timestamp_margin_top=0x7f08007d;
        public static final int tw__font_size_large=0x7f08007e;
        public static final int tw__login_btn_drawable_padding=0x7f080001;
        public static final int tw__login_btn_height=0x7f080002;
        public static final int tw__login_btn_left_padding=0x7f080003;
        public static final int tw__login_btn_radius=0x7f08007f;
        public static final int tw__login_btn_right_padding=0x7f080004;
        public static final int tw__login_btn_text_size=0x7f080005;
        public static final int tw__padding_permission_horizontal_container=0x7f08000c;
        public static final int tw__padding_permission_vertical_container=0x7f080080;
        public static final int tw__permission_description_text_size=0x7f080081;
        public static final int tw__permission_title_text_size=0x7f080082;
        public static final int tw__text_size_large=0x7f080083;
        public static final int tw__text_size_medium=0x7f080084;
        public static final int tw__tweet_action_layout_margin_top=0x7f080085;
        public static final int tw__tweet_avatar_margin_left=0x7f080086;
        public static final int tw__tweet_avatar_margin_right=0x7f080087;
        public static final int tw__tweet_avatar_margin_top=0x7f080088;
        public static final int tw__tweet_avatar_size=0x7f080089;
        public static final int tw__tweet_container_padding_bottom=0x7f08008a;
        public static final int tw__tweet_container_padding_top=0x7f08008b;
        public static final int tw__tweet_container_width=0x7f08008c;
        public static final int tw__tweet_full_name_margin_top=0x7f08008d;
        public static final int tw__tweet_logo_margin_right=0x7f08008e;
        public static final int tw__tweet_logo_margin_top=0x7f08008f;
        public static final int tw__tweet_retweeted_by_drawable_padding=0x7f080090;
        public static final int tw__tweet_retweeted_by_margin_bottom=0x7f080091;
        public static final int tw__tweet_retweeted_by_margin_left=0x7f080092;
        public static final int tw__tweet_retweeted_by_margin_top=0x7f080093;
        public static final int tw__tweet_screen_name_margin_bottom=0x7f080094;
        public static final int tw__tweet_screen_name_margin_top=0x7f080095;
        public static final int tw__tweet_share_extra_bottom_margin=0x7f080096;
        public static final int tw__tweet_share_extra_top_margin=0x7f080097;
        public static final int tw__tweet_share_layout_height=0x7f080098;
        public static final int tw__tweet_share_margin_left=0x7f080099;
        public static final int tw__tweet_share_padding_bottom=0x7f08009a;
        public static final int tw__tweet_text_margin_left=0x7f08009b;
        public static final int tw__tweet_text_margin_right=0x7f08009c;
        public static final int tw__tweet_text_margin_top=0x7f08009d;
        public static final int tw__tweet_timestamp_margin_top=0x7f08009e;
        public static final int tw__tweet_timestamp_padding_left=0x7f08009f;
        public static final int tw__tweet_verified_check_padding_left=0x7f0800a0;
        public static final int tw__tweet_verified_margin_bottom=0x7f0800a1;
        public static final int vk_share_dialog_padding=0x7f0800a2;
        public static final int vk_share_dialog_padding_top=0x7f0800a3;
        public static final int vk_share_dialog_view_padding=0x7f08000d;
        public static final int vk_share_link_top_margin=0x7f0800a4;
        public static final int vk_share_send_text_size=0x7f0800a5;
        public static final int vk_share_settings_button_min_height=0x7f0800a6;
        public static final int vk_share_title_link_host_size=0x7f0800a7;
        public static final int vk_share_title_link_title_size=0x7f0800a8;
        public static final int vk_share_title_text_size=0x7f0800a9;
        public static final int vk_share_top_button_padding_left=0x7f0800aa;
        public static final int vk_share_top_button_padding_right=0x7f0800ab;
        public static final int vk_share_top_image_margin=0x7f0800ac;
        public static final int vk_share_top_line_margin=0x7f0800ad;
        public static final int vk_share_top_panel_height=0x7f0800ae;
        public static final int vk_share_top_title_margin=0x7f0800af;
	};
	public static final class color {
        public static final int ft_notification_background=0x7f0d0000;
        public static final int com_facebook_blue=0x7f0d0001;
        public static final int com_facebook_likeboxcountview_border_color=0x7f0d0002;
        public static final int com_facebook_likeboxcountview_text_color=0x7f0d0003;
        public static final int com_facebook_likebutton_text_color=0x7f0d0004;
        public static final int com_facebook_likeview_text_color=0x7f0d0005;
        public static final int com_facebook_loginview_text_color=0x7f0d0006;
        public static final int com_facebook_picker_search_bar_background=0x7f0d0007;
        public static final int com_facebook_picker_search_bar_text=0x7f0d0008;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f0d0009;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f0d000a;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f0d000b;
        public static final int common_action_bar_splitter=0x7f0d000c;
        public static final int common_signin_btn_dark_text_default=0x7f0d000d;
        public static final int common_signin_btn_dark_text_disabled=0x7f0d000e;
        public static final int common_signin_btn_dark_text_focused=0x7f0d000f;
        public static final int common_signin_btn_dark_text_pressed=0x7f0d0010;
        public static final int common_signin_btn_default_background=0x7f0d0011;
        public static final int common_signin_btn_light_text_default=0x7f0d0012;
        public static final int common_signin_btn_light_text_disabled=0x7f0d0013;
        public static final int common_signin_btn_light_text_focused=0x7f0d0014;
        public static final int common_signin_btn_light_text_pressed=0x7f0d0015;
        public static final int common_signin_btn_text_dark=0x7f0d0079;
        public static final int common_signin_btn_text_light=0x7f0d007a;
        public static final int dgts__default_accent=0x7f0d0016;
        public static final int dgts__default_logo_name=0x7f0d0017;
        public static final int dgts__purple=0x7f0d0018;
        public static final int dgts__purple_pressed=0x7f0d0019;
        public static final int dgts__text_dark=0x7f0d001a;
        public static final int dgts__text_light=0x7f0d001b;
        public static final int ft_add_content_panel_labels=0x7f0d001c;
        public static final int ft_black_window_background=0x7f0d001d;
        public static final int ft_blue_labels=0x7f0d001e;
        public static final int ft_bubble_content_action_panel=0x7f0d001f;
        public static final int ft_bubble_counter_label=0x7f0d0020;
        public static final int ft_chat_date_marker_label=0x7f0d0021;
        public static final int ft_chat_messages_back=0x7f0d0022;
        public static final int ft_chats_list_contact_name=0x7f0d0023;
        public static final int ft_chats_list_muc_name=0x7f0d0024;
        public static final int ft_chats_list_muc_user_color=0x7f0d0025;
        public static final int ft_chats_list_self_color=0x7f0d0026;
        public static final int ft_contact_name_label=0x7f0d0027;
        public static final int ft_contact_status_label=0x7f0d0028;
        public static final int ft_contacts_separator_label=0x7f0d0029;
        public static final int ft_dark_gray_labels=0x7f0d002a;
        public static final int ft_dark_on_white_labels=0x7f0d002b;
        public static final int ft_dialog_background=0x7f0d002c;
        public static final int ft_dialog_buttons_border=0x7f0d002d;
        public static final int ft_dialog_buttons_label=0x7f0d002e;
        public static final int ft_dialog_list_tool_button_border=0x7f0d002f;
        public static final int ft_dialog_title_back=0x7f0d0030;
        public static final int ft_dialog_title_divider=0x7f0d0031;
        public static final int ft_dialog_title_label=0x7f0d0032;
        public static final int ft_file_select_item_name=0x7f0d0033;
        public static final int ft_file_select_item_size=0x7f0d0034;
        public static final int ft_file_select_window_path_back=0x7f0d0035;
        public static final int ft_file_select_window_path_text=0x7f0d0036;
        public static final int ft_gallery_album_checked_mask=0x7f0d0037;
        public static final int ft_gallery_album_summary_background=0x7f0d0038;
        public static final int ft_gallery_album_summary_images_count=0x7f0d0039;
        public static final int ft_gallery_album_summary_title=0x7f0d003a;
        public static final int ft_gallery_background=0x7f0d003b;
        public static final int ft_gallery_grid_item_background=0x7f0d003c;
        public static final int ft_gray_labels=0x7f0d003d;
        public static final int ft_holo_background_color=0x7f0d003e;
        public static final int ft_holo_separator_color=0x7f0d003f;
        public static final int ft_holo_separator_label=0x7f0d0040;
        public static final int ft_holo_separator_list=0x7f0d0041;
        public static final int ft_holo_white_window_background=0x7f0d0042;
        public static final int ft_light_gray_labels=0x7f0d0043;
        public static final int ft_light_window_background=0x7f0d0044;
        public static final int ft_list_view_divider=0x7f0d0045;
        public static final int ft_menu_item_name_label=0x7f0d0046;
        public static final int ft_message_author_label=0x7f0d0047;
        public static final int ft_message_text_label=0x7f0d0048;
        public static final int ft_message_time_label=0x7f0d0049;
        public static final int ft_muc_added_user=0x7f0d004a;
        public static final int ft_muc_not_added_user=0x7f0d004b;
        public static final int ft_pin_key_normal=0x7f0d004c;
        public static final int ft_pin_key_pressed=0x7f0d004d;
        public static final int ft_pincode_window_background=0x7f0d004e;
        public static final int ft_search_bar_hint_color=0x7f0d004f;
        public static final int ft_search_bar_text_color=0x7f0d0050;
        public static final int ft_selected_tab_back=0x7f0d0051;
        public static final int ft_settings_holo_separator_color=0x7f0d0052;
        public static final int ft_settings_holo_separator_label=0x7f0d0053;
        public static final int ft_transparent=0x7f0d0054;
        public static final int ft_unreaded_count_label=0x7f0d0055;
        public static final int ft_user_info_entry_name=0x7f0d0056;
        public static final int ft_user_info_entry_value=0x7f0d0057;
        public static final int ft_user_info_inchat_media_count=0x7f0d0058;
        public static final int ft_view_pager_labels=0x7f0d0059;
        public static final int ft_white_labels=0x7f0d005a;
        public static final int ft_white_on_dark_labels=0x7f0d005b;
        public static final int ft_white_window_background=0x7f0d005c;
        public static final int ft_window_subtitle=0x7f0d005d;
        public static final int ft_window_title=0x7f0d005e;
        public static final int tw__blue_default=0x7f0d005f;
        public static final int tw__blue_pressed=0x7f0d0060;
        public static final int tw__blue_pressed_light=0x7f0d0061;
        public static final int tw__light_gray=0x7f0d0062;
        public static final int tw__medium_gray=0x7f0d0063;
        public static final int tw__solid_white=0x7f0d0064;
        public static final int tw__transparent=0x7f0d0065;
        public static final int tw__tweet_action_color=0x7f0d0066;
        public static final int tw__tweet_container_border=0x7f0d0067;
        public static final int tw__tweet_dark_container_bg_color=0x7f0d0068;
        public static final int tw__tweet_dark_primary_text_color=0x7f0d0069;
        public static final int tw__tweet_light_container_bg_color=0x7f0d006a;
        public static final int tw__tweet_light_primary_text_color=0x7f0d006b;
        public static final int tw__tweet_media_preview_bg_color=0x7f0d006c;
        public static final int vk_black=0x7f0d006d;
        public static final int vk_black_pressed=0x7f0d006e;
        public static final int vk_clear=0x7f0d006f;
        public static final int vk_color=0x7f0d0070;
        public static final int vk_grey_color=0x7f0d0071;
        public static final int vk_light_color=0x7f0d0072;
        public static final int vk_share_blue_color=0x7f0d0073;
        public static final int vk_share_gray_line=0x7f0d0074;
        public static final int vk_share_link_color=0x7f0d0075;
        public static final int vk_share_link_title_color=0x7f0d0076;
        public static final int vk_share_top_blue_color=0x7f0d0077;
        public static final int vk_white=0x7f0d0078;
	};
	public static final class attr {
        public static final int adSize = 0x7f010002;
        public static final int adSizes = 0x7f010003;
        public static final int adUnitId = 0x7f010004;
        public static final int cameraBearing = 0x7f01001b;
        public static final int cameraTargetLat = 0x7f01001c;
        public static final int cameraTargetLng = 0x7f01001d;
        public static final int cameraTilt = 0x7f01001e;
        public static final int cameraZoom = 0x7f01001f;
        public static final int circleCrop = 0x7f010019;
        public static final int collapsed_height = 0x7f010005;
        public static final int confirm_logout = 0x7f010039;
        public static final int drag_enabled = 0x7f01000f;
        public static final int drag_handle_id = 0x7f010013;
        public static final int drag_scroll_start = 0x7f010006;
        public static final int drag_start_mode = 0x7f010012;
        public static final int drop_animation_duration = 0x7f01000e;
        public static final int fetch_user_info = 0x7f01003a;
        public static final int finishStateText = 0x7f01002a;
        public static final int fling_handle_id = 0x7f010014;
        public static final int float_alpha = 0x7f01000b;
        public static final int float_background_color = 0x7f010008;
        public static final int horizontal_alignment = 0x7f010038;
        public static final int imageAspectRatio = 0x7f010018;
        public static final int imageAspectRatioAdjust = 0x7f010017;
        public static final int is_cropped = 0x7f010049;
        public static final int liteMode = 0x7f010020;
        public static final int login_text = 0x7f01003b;
        public static final int logout_text = 0x7f01003c;
        public static final int mapType = 0x7f01001a;
        public static final int max_drag_scroll_speed = 0x7f010007;
        public static final int multi_select = 0x7f010033;
        public static final int object_id = 0x7f010035;
        public static final int preset_size = 0x7f010048;
        public static final int progressStateText = 0x7f01002b;
        public static final int remove_animation_duration = 0x7f01000d;
        public static final int remove_enabled = 0x7f010011;
        public static final int remove_mode = 0x7f010009;
        public static final int results_limit = 0x7f010045;
        public static final int search_text = 0x7f010046;
        public static final int show_pictures = 0x7f01003d;
        public static final int show_search_box = 0x7f010047;
        public static final int show_title_bar = 0x7f01003f;
        public static final int slide_shuffle_speed = 0x7f01000c;
        public static final int sort_enabled = 0x7f010010;
        public static final int startStateText = 0x7f01002c;
        public static final int style = 0x7f010036;
        public static final int title_text = 0x7f010040;
        public static final int track_drag_sort = 0x7f01000a;
        public static final int uiCompass = 0x7f010021;
        public static final int uiRotateGestures = 0x7f010022;
        public static final int uiScrollGestures = 0x7f010023;
        public static final int uiTiltGestures = 0x7f010024;
        public static final int uiZoomControls = 0x7f010025;
        public static final int uiZoomGestures = 0x7f010026;
        public static final int useViewLifecycle = 0x7f010027;
        public static final int uiMapToolbar = 0x7f010029;
        public static final int zOrderOnTop = 0x7f010028;
        public static final int use_default_controller = 0x7f010016;
        public static final int auxiliary_view_position = 0x7f010037;
        public static final int shadow_bottom = 0x7f010032;
        public static final int click_remove_id = 0x7f010015;
        public static final int shadow_left = 0x7f010030;
        public static final int shadow_right = 0x7f010031;
        public static final int foreground_color = 0x7f010034;
        public static final int title_bar_background = 0x7f010042;
        public static final int done_button_text= 0x7f010041;
        public static final int done_button_background = 0x7f010043;
        public static final int extra_fields = 0x7f01003e;
        public static final int radius_in_meters = 0x7f010044;
        public static final int SwipeBackLayoutStyle = 0x7f010000;
        public static final int dgts__StateButtonStyle = 0x7f01002d;
        public static final int dgts__accentColor = 0x7f010001;
        public static final int edge_flag = 0x7f01002f;
        public static final int edge_size = 0x7f01002e;
        public static final int tw__action_color = 0x7f01004f;
        public static final int tw__container_bg_color = 0x7f01004d;
        public static final int tw__image_aspect_ratio = 0x7f01004a;
        public static final int tw__image_dimension_to_adjust = 0x7f01004b;
        public static final int tw__primary_text_color = 0x7f01004e;
        public static final int tw__tweet_id = 0x7f01004c;
	};
	public static final class array {
        public static final int ft_display_names = 0x7f0a0000;
        public static final int ft_display_vals = 0x7f0a0001;
        public static final int ft_font_size_names = 0x7f0a0006;
        public static final int ft_font_size_vals = 0x7f0a0008;
        public static final int ft_sort_names = 0x7f0a0003;
        public static final int ft_sort_vals = 0x7f0a0004;
        public static final int ft_led_names = 0x7f0a0002;
        public static final int ft_led_vals = 0x7f0a0005;
        public static final int ft_privacy_names = 0x7f0a0007;
        public static final int ft_privacy_vals = 0x7f0a0009;
	};
	public static final class bool {
        /** Whether the app is laid out in landscape orientation. */

        public static final int ft_it_is_landscape = 0x7f0b0000;
        public static final int ft_autodownload_images_bool_def = 0x7f0b0001;
        public static final int ft_autodownload_only_via_wifi_bool_def = 0x7f0b0002;
        public static final int ft_images_show_in_gallery_bool_def = 0x7f0b0010;
        public static final int ft_avatars_in_roster_bool_def = 0x7f0b0004;
        public static final int ft_avatars_in_chats_bool_def = 0x7f0b0003;
        public static final int ft_compress_images_bool_def = 0x7f0b0005;
        public static final int ft_enable_contacts_notifications_bool_def = 0x7f0b0006;
        public static final int ft_enable_friend_joined_notification_bool_def = 0x7f0b0007;
        public static final int ft_enable_friend_req_notifications_bool_def = 0x7f0b0008;
        public static final int ft_enable_muc_notifications_bool_def = 0x7f0b0009;
        public static final int ft_enable_notifications_bool_def = 0x7f0b000a;
        public static final int ft_enable_notify_in_muc_by_highlight_bool_def = 0x7f0b000b;
        public static final int ft_enable_notify_in_opened_chat_bool_def = 0x7f0b000c;
        public static final int ft_enable_popup_bool_def = 0x7f0b000d;
        public static final int ft_enable_sys_notifications_bool_def = 0x7f0b000e;
        public static final int ft_fast_voice_bool_def = 0x7f0b000f;
        public static final int ft_muc_vibro_notify_bool_def = 0x7f0b0011;
        public static final int ft_send_by_enter_bool_def = 0x7f0b0012;
        public static final int ft_send_message_sound_bool_def = 0x7f0b0013;
        public static final int ft_send_typing_notify_bool_def = 0x7f0b0014;
        public static final int ft_show_call_warning_bool_def = 0x7f0b0015;
        public static final int ft_show_popup_content_bool_def = 0x7f0b0016;
        public static final int ft_show_sms_send_warning_bool_def = 0x7f0b0017;
        public static final int ft_sys_vibro_notify_bool_def = 0x7f0b0018;
        public static final int ft_unlock_by_popup_bool_def = 0x7f0b0019;
        public static final int ft_use_log_new_bool_def = 0x7f0b001a;
        public static final int ft_use_voicespeaker_for_records_bool_def = 0x7f0b001b;
        public static final int ft_vibro_notify_bool_def = 0x7f0b001c;
        public static final int ft_vibro_vm_notify_bool_def = 0x7f0b001d;
	};
	public static final class anim {
        public static final int ft_shake = 0x7f040000;

        public static final int ft_splash_window_exit = 0x7f040001;

        public static final int ft_window_enter = 0x7f040002;

        public static final int ft_window_exit = 0x7f040003;
        public static final int slide_in_bottom = 0x7f040004;
        public static final int slide_out_top = 0x7f040005;
	};
}

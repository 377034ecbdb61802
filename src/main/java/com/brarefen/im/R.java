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
	};
}

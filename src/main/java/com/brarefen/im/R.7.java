package com.brarefen.im;

// This file is an excerpt of the generated resource-identifier class R. It shows the nested
// classes for bool, attr, array and anim resource IDs. The remaining resource classes are in other parts.
public final class R {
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
    }

    public static final class array {
        public static final int ft_display_names = 0x7f080000;
        public static final int ft_display_vals = 0x7f080001;
        public static final int ft_font_size_names = 0x7f080006;
        public static final int ft_font_size_vals = 0x7f080008;
        public static final int ft_sort_names = 0x7f080003;
        public static final int ft_sort_vals = 0x7f080004;
        public static final int ft_led_names = 0x7f080002;
        public static final int ft_led_vals = 0x7f080005;
        public static final int ft_privacy_names = 0x7f080007;
        public static final int ft_privacy_vals = 0x7f080009;
    }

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
    }
    public static final class anim {
        public static final int ft_shake = 0x7f040000;

        public static final int ft_splash_window_exit = 0x7f040001;

        public static final int ft_window_enter = 0x7f040002;

        public static final int ft_window_exit = 0x7f040003;
        public static final int slide_in_bottom = 0x7f040004;
        public static final int slide_out_top = 0x7f040005;
    }
}

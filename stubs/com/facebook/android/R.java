/*
 * Stand-in for the Facebook SDK's library R class, which its AAR's classes.jar does not ship: the
 * SDK's screens (LoginActivity, WebDialog...) read com.facebook.android.R at run time. It holds the
 * fields the SDK's classes read; the values mirror the app's R (com.brarefen.im.R), the way
 * com/google/android/gms/plus/R.java does for Play services.
 */
package com.facebook.android;

public final class R
{
  public static final class color
  {
    public static final int com_facebook_blue = 0x7f0d0001;
    public static final int com_facebook_likeboxcountview_border_color = 0x7f0d0002;
    public static final int com_facebook_likeboxcountview_text_color = 0x7f0d0003;
    public static final int com_facebook_likebutton_text_color = 0x7f0d0004;
    public static final int com_facebook_likeview_text_color = 0x7f0d0005;
    public static final int com_facebook_loginview_text_color = 0x7f0d0006;
    public static final int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f0d0009;
    public static final int com_facebook_usersettingsfragment_connected_text_color = 0x7f0d000a;
    public static final int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f0d000b;
  }

  public static final class dimen
  {
    public static final int com_facebook_likeboxcountview_border_radius = 0x7f08000e;
    public static final int com_facebook_likeboxcountview_border_width = 0x7f08000f;
    public static final int com_facebook_likeboxcountview_caret_height = 0x7f080010;
    public static final int com_facebook_likeboxcountview_caret_width = 0x7f080011;
    public static final int com_facebook_likeboxcountview_text_padding = 0x7f080012;
    public static final int com_facebook_likeboxcountview_text_size = 0x7f080013;
    public static final int com_facebook_likebutton_compound_drawable_padding = 0x7f080014;
    public static final int com_facebook_likebutton_padding_bottom = 0x7f080015;
    public static final int com_facebook_likebutton_padding_left = 0x7f080016;
    public static final int com_facebook_likebutton_padding_right = 0x7f080017;
    public static final int com_facebook_likebutton_padding_top = 0x7f080018;
    public static final int com_facebook_likebutton_text_size = 0x7f080019;
    public static final int com_facebook_likeview_edge_padding = 0x7f08001a;
    public static final int com_facebook_likeview_internal_padding = 0x7f08001b;
    public static final int com_facebook_likeview_text_size = 0x7f08001c;
    public static final int com_facebook_loginview_compound_drawable_padding = 0x7f08001d;
    public static final int com_facebook_loginview_padding_bottom = 0x7f08001e;
    public static final int com_facebook_loginview_padding_left = 0x7f08001f;
    public static final int com_facebook_loginview_padding_right = 0x7f080020;
    public static final int com_facebook_loginview_padding_top = 0x7f080021;
    public static final int com_facebook_loginview_text_size = 0x7f080022;
    public static final int com_facebook_profilepictureview_preset_size_large = 0x7f080024;
    public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f080025;
    public static final int com_facebook_profilepictureview_preset_size_small = 0x7f080026;
    public static final int com_facebook_usersettingsfragment_profile_picture_height = 0x7f080028;
    public static final int com_facebook_usersettingsfragment_profile_picture_width = 0x7f080029;
  }

  public static final class drawable
  {
    public static final int com_facebook_button_blue = 0x7f020034;
    public static final int com_facebook_button_like = 0x7f02003e;
    public static final int com_facebook_button_like_icon = 0x7f020041;
    public static final int com_facebook_button_like_icon_selected = 0x7f020042;
    public static final int com_facebook_button_like_selected = 0x7f020044;
    public static final int com_facebook_close = 0x7f020045;
    public static final int com_facebook_inverse_icon = 0x7f020046;
    public static final int com_facebook_place_default_icon = 0x7f020054;
    public static final int com_facebook_profile_default_icon = 0x7f020055;
    public static final int com_facebook_profile_picture_blank_portrait = 0x7f020056;
    public static final int com_facebook_profile_picture_blank_square = 0x7f020057;
    public static final int com_facebook_tooltip_black_background = 0x7f020058;
    public static final int com_facebook_tooltip_black_bottomnub = 0x7f020059;
    public static final int com_facebook_tooltip_black_topnub = 0x7f02005a;
    public static final int com_facebook_tooltip_black_xout = 0x7f02005b;
    public static final int com_facebook_tooltip_blue_background = 0x7f02005c;
    public static final int com_facebook_tooltip_blue_bottomnub = 0x7f02005d;
    public static final int com_facebook_tooltip_blue_topnub = 0x7f02005e;
    public static final int com_facebook_tooltip_blue_xout = 0x7f02005f;
  }

  public static final class id
  {
    public static final int com_facebook_body_frame = 0x7f0e002d;
    public static final int com_facebook_button_xout = 0x7f0e002f;
    public static final int com_facebook_login_activity_progress_bar = 0x7f0e001d;
    public static final int com_facebook_picker_activity_circle = 0x7f0e001c;
    public static final int com_facebook_picker_checkbox = 0x7f0e001f;
    public static final int com_facebook_picker_checkbox_stub = 0x7f0e0023;
    public static final int com_facebook_picker_done_button = 0x7f0e0026;
    public static final int com_facebook_picker_image = 0x7f0e0020;
    public static final int com_facebook_picker_list_view = 0x7f0e001b;
    public static final int com_facebook_picker_profile_pic_stub = 0x7f0e0021;
    public static final int com_facebook_picker_row_activity_circle = 0x7f0e001e;
    public static final int com_facebook_picker_search_text = 0x7f0e002c;
    public static final int com_facebook_picker_title = 0x7f0e0022;
    public static final int com_facebook_picker_title_bar = 0x7f0e0029;
    public static final int com_facebook_picker_title_bar_stub = 0x7f0e0028;
    public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f0e0031;
    public static final int com_facebook_tooltip_bubble_view_text_body = 0x7f0e0030;
    public static final int com_facebook_tooltip_bubble_view_top_pointer = 0x7f0e002e;
    public static final int com_facebook_usersettingsfragment_login_button = 0x7f0e0034;
    public static final int com_facebook_usersettingsfragment_profile_name = 0x7f0e0033;
    public static final int picker_subtitle = 0x7f0e002a;
  }

  public static final class layout
  {
    public static final int com_facebook_friendpickerfragment = 0x7f030000;
    public static final int com_facebook_login_activity_layout = 0x7f030001;
    public static final int com_facebook_picker_activity_circle_row = 0x7f030002;
    public static final int com_facebook_picker_list_row = 0x7f030005;
    public static final int com_facebook_picker_list_section_header = 0x7f030006;
    public static final int com_facebook_picker_search_box = 0x7f030007;
    public static final int com_facebook_placepickerfragment = 0x7f03000a;
    public static final int com_facebook_placepickerfragment_list_row = 0x7f03000b;
    public static final int com_facebook_tooltip_bubble = 0x7f03000d;
    public static final int com_facebook_usersettingsfragment = 0x7f03000e;
  }

  public static final class string
  {
    public static final int com_facebook_choose_friends = 2131165687;
    public static final int com_facebook_image_download_unknown_error = 2131165689;
    public static final int com_facebook_internet_permission_error_message = 2131165690;
    public static final int com_facebook_internet_permission_error_title = 2131165691;
    public static final int com_facebook_like_button_liked = 2131165800;
    public static final int com_facebook_like_button_not_liked = 2131165801;
    public static final int com_facebook_loading = 2131165692;
    public static final int com_facebook_loginview_cancel_action = 2131165693;
    public static final int com_facebook_loginview_log_in_button = 2131165694;
    public static final int com_facebook_loginview_log_out_action = 2131165695;
    public static final int com_facebook_loginview_log_out_button = 2131165696;
    public static final int com_facebook_loginview_logged_in_as = 2131165697;
    public static final int com_facebook_loginview_logged_in_using_facebook = 2131165698;
    public static final int com_facebook_nearby = 2131165700;
    public static final int com_facebook_picker_done_button_text = 2131165701;
    public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131165702;
    public static final int com_facebook_placepicker_subtitle_format = 2131165703;
    public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131165704;
    public static final int com_facebook_requesterror_password_changed = 2131165705;
    public static final int com_facebook_requesterror_permissions = 2131165706;
    public static final int com_facebook_requesterror_reconnect = 2131165707;
    public static final int com_facebook_requesterror_relogin = 2131165708;
    public static final int com_facebook_requesterror_web_login = 2131165709;
    public static final int com_facebook_tooltip_default = 2131165802;
    public static final int com_facebook_usersettingsfragment_logged_in = 2131165711;
    public static final int com_facebook_usersettingsfragment_not_logged_in = 2131165712;
  }

  public static final class styleable
  {
    public static final int[] com_facebook_friend_picker_fragment = { 2130772019 };
    public static final int com_facebook_friend_picker_fragment_multi_select = 0;
    public static final int[] com_facebook_like_view = { 2130772020, 2130772021, 2130772022, 2130772023, 2130772024 };
    public static final int com_facebook_like_view_auxiliary_view_position = 3;
    public static final int com_facebook_like_view_foreground_color = 0;
    public static final int com_facebook_like_view_horizontal_alignment = 4;
    public static final int com_facebook_like_view_object_id = 1;
    public static final int com_facebook_like_view_style = 2;
    public static final int[] com_facebook_login_view = { 2130772025, 2130772026, 2130772027, 2130772028 };
    public static final int com_facebook_login_view_confirm_logout = 0;
    public static final int com_facebook_login_view_fetch_user_info = 1;
    public static final int com_facebook_login_view_login_text = 2;
    public static final int com_facebook_login_view_logout_text = 3;
    public static final int[] com_facebook_picker_fragment = { 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035 };
    public static final int com_facebook_picker_fragment_done_button_background = 6;
    public static final int com_facebook_picker_fragment_done_button_text = 4;
    public static final int com_facebook_picker_fragment_extra_fields = 1;
    public static final int com_facebook_picker_fragment_show_pictures = 0;
    public static final int com_facebook_picker_fragment_show_title_bar = 2;
    public static final int com_facebook_picker_fragment_title_bar_background = 5;
    public static final int com_facebook_picker_fragment_title_text = 3;
    public static final int[] com_facebook_place_picker_fragment = { 2130772036, 2130772037, 2130772038, 2130772039 };
    public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
    public static final int com_facebook_place_picker_fragment_results_limit = 1;
    public static final int com_facebook_place_picker_fragment_search_text = 2;
    public static final int com_facebook_place_picker_fragment_show_search_box = 3;
    public static final int[] com_facebook_profile_picture_view = { 2130772040, 2130772041 };
    public static final int com_facebook_profile_picture_view_is_cropped = 1;
    public static final int com_facebook_profile_picture_view_preset_size = 0;
  }
}

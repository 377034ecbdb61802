package com.google.android.gms.plus;

public final class R
{
  public static final class attr
  {
    public static final int adSize = 2130771970;
    public static final int adSizes = 2130771971;
    public static final int adUnitId = 2130771972;
    public static final int cameraBearing = 2130771995;
    public static final int cameraTargetLat = 2130771996;
    public static final int cameraTargetLng = 2130771997;
    public static final int cameraTilt = 2130771998;
    public static final int cameraZoom = 2130771999;
    public static final int circleCrop = 2130771993;
    public static final int imageAspectRatio = 2130771992;
    public static final int imageAspectRatioAdjust = 2130771991;
    public static final int liteMode = 2130772000;
    public static final int mapType = 2130771994;
    public static final int uiCompass = 2130772001;
    public static final int uiMapToolbar = 2130772009;
    public static final int uiRotateGestures = 2130772002;
    public static final int uiScrollGestures = 2130772003;
    public static final int uiTiltGestures = 2130772004;
    public static final int uiZoomControls = 2130772005;
    public static final int uiZoomGestures = 2130772006;
    public static final int useViewLifecycle = 2130772007;
    public static final int zOrderOnTop = 2130772008;
  }

  public static final class color
  {
    public static final int common_action_bar_splitter = 2131558412;
    public static final int common_signin_btn_dark_text_default = 2131558413;
    public static final int common_signin_btn_dark_text_disabled = 2131558414;
    public static final int common_signin_btn_dark_text_focused = 2131558415;
    public static final int common_signin_btn_dark_text_pressed = 2131558416;
    public static final int common_signin_btn_default_background = 2131558417;
    public static final int common_signin_btn_light_text_default = 2131558418;
    public static final int common_signin_btn_light_text_disabled = 2131558419;
    public static final int common_signin_btn_light_text_focused = 2131558420;
    public static final int common_signin_btn_light_text_pressed = 2131558421;
    public static final int common_signin_btn_text_dark = 2131558521;
    public static final int common_signin_btn_text_light = 2131558522;
  }

  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2130837603;
    public static final int common_ic_googleplayservices = 2130837604;
    public static final int common_signin_btn_icon_dark = 2130837605;
    public static final int common_signin_btn_icon_disabled_dark = 2130837606;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2130837607;
    public static final int common_signin_btn_icon_disabled_focus_light = 2130837608;
    public static final int common_signin_btn_icon_disabled_light = 2130837609;
    public static final int common_signin_btn_icon_focus_dark = 2130837610;
    public static final int common_signin_btn_icon_focus_light = 2130837611;
    public static final int common_signin_btn_icon_light = 2130837612;
    public static final int common_signin_btn_icon_normal_dark = 2130837613;
    public static final int common_signin_btn_icon_normal_light = 2130837614;
    public static final int common_signin_btn_icon_pressed_dark = 2130837615;
    public static final int common_signin_btn_icon_pressed_light = 2130837616;
    public static final int common_signin_btn_text_dark = 2130837617;
    public static final int common_signin_btn_text_disabled_dark = 2130837618;
    public static final int common_signin_btn_text_disabled_focus_dark = 2130837619;
    public static final int common_signin_btn_text_disabled_focus_light = 2130837620;
    public static final int common_signin_btn_text_disabled_light = 2130837621;
    public static final int common_signin_btn_text_focus_dark = 2130837622;
    public static final int common_signin_btn_text_focus_light = 2130837623;
    public static final int common_signin_btn_text_light = 2130837624;
    public static final int common_signin_btn_text_normal_dark = 2130837625;
    public static final int common_signin_btn_text_normal_light = 2130837626;
    public static final int common_signin_btn_text_pressed_dark = 2130837627;
    public static final int common_signin_btn_text_pressed_light = 2130837628;
    public static final int ic_plusone_medium_off_client = 2130838156;
    public static final int ic_plusone_small_off_client = 2130838157;
    public static final int ic_plusone_standard_off_client = 2130838158;
    public static final int ic_plusone_tall_off_client = 2130838159;
    public static final int powered_by_google_dark = 2130838161;
    public static final int powered_by_google_light = 2130838162;
  }

  public static final class id
  {
    public static final int adjust_height = 2131623942;
    public static final int adjust_width = 2131623943;
    public static final int hybrid = 2131623945;
    public static final int none = 2131623944;
    public static final int normal = 2131623946;
    public static final int satellite = 2131623947;
    public static final int terrain = 2131623948;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131689472;
  }

  public static final class raw
  {
    public static final int gtm_analytics = 2131099651;
  }

  public static final class string
  {
    public static final int accept = 2131165797;
    public static final int common_android_wear_notification_needs_update_text = 2131165184;
    public static final int common_android_wear_update_text = 2131165185;
    public static final int common_android_wear_update_title = 2131165186;
    public static final int common_google_play_services_enable_button = 2131165187;
    public static final int common_google_play_services_enable_text = 2131165188;
    public static final int common_google_play_services_enable_title = 2131165189;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131165190;
    public static final int common_google_play_services_install_button = 2131165191;
    public static final int common_google_play_services_install_text_phone = 2131165192;
    public static final int common_google_play_services_install_text_tablet = 2131165193;
    public static final int common_google_play_services_install_title = 2131165194;
    public static final int common_google_play_services_invalid_account_text = 2131165195;
    public static final int common_google_play_services_invalid_account_title = 2131165196;
    public static final int common_google_play_services_needs_enabling_title = 2131165197;
    public static final int common_google_play_services_network_error_text = 2131165198;
    public static final int common_google_play_services_network_error_title = 2131165199;
    public static final int common_google_play_services_notification_needs_installation_title = 2131165200;
    public static final int common_google_play_services_notification_needs_update_title = 2131165201;
    public static final int common_google_play_services_notification_ticker = 2131165202;
    public static final int common_google_play_services_sign_in_failed_text = 2131165203;
    public static final int common_google_play_services_sign_in_failed_title = 2131165204;
    public static final int common_google_play_services_unknown_issue = 2131165205;
    public static final int common_google_play_services_unsupported_text = 2131165206;
    public static final int common_google_play_services_unsupported_title = 2131165207;
    public static final int common_google_play_services_update_button = 2131165208;
    public static final int common_google_play_services_update_text = 2131165209;
    public static final int common_google_play_services_update_title = 2131165210;
    public static final int common_open_on_phone = 2131165211;
    public static final int common_signin_button_text = 2131165212;
    public static final int common_signin_button_text_long = 2131165213;
    public static final int commono_google_play_services_api_unavailable_text = 2131165214;
    public static final int create_calendar_message = 2131165803;
    public static final int create_calendar_title = 2131165804;
    public static final int decline = 2131165805;
    public static final int store_picture_message = 2131165874;
    public static final int store_picture_title = 2131165875;
  }

  public static final class style
  {
    public static final int Theme_IAPTheme = 2131492904;
  }

  public static final class styleable
  {
    public static final int[] AdsAttrs = { 2130771970, 2130771971, 2130771972 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = { 2130771991, 2130771992, 2130771993 };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] MapAttrs = { 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009 };
    public static final int MapAttrs_cameraBearing = 1;
    public static final int MapAttrs_cameraTargetLat = 2;
    public static final int MapAttrs_cameraTargetLng = 3;
    public static final int MapAttrs_cameraTilt = 4;
    public static final int MapAttrs_cameraZoom = 5;
    public static final int MapAttrs_liteMode = 6;
    public static final int MapAttrs_mapType = 0;
    public static final int MapAttrs_uiCompass = 7;
    public static final int MapAttrs_uiMapToolbar = 15;
    public static final int MapAttrs_uiRotateGestures = 8;
    public static final int MapAttrs_uiScrollGestures = 9;
    public static final int MapAttrs_uiTiltGestures = 10;
    public static final int MapAttrs_uiZoomControls = 11;
    public static final int MapAttrs_uiZoomGestures = 12;
    public static final int MapAttrs_useViewLifecycle = 13;
    public static final int MapAttrs_zOrderOnTop = 14;
  }
}

package com.taptap.payment.protocol;

public final class R {
  private R() {}
  public static final class anim {
    private anim() {}

    public static final int compliance_anim_loading = 0x7f010025;
  }
  public static final class color {
    private color() {}

    public static final int compliance_color_15c5ce = 0x7f060053;
    public static final int compliance_color_222222 = 0x7f060054;
    public static final int compliance_color_888888 = 0x7f060055;
    public static final int compliance_color_bfbfbf = 0x7f060056;
    public static final int compliance_color_black_a30 = 0x7f060057;
    public static final int tc_TapInternational_Color_Black10 = 0x7f0602ce;
    public static final int tc_TapInternational_Color_Black20 = 0x7f0602cf;
    public static final int tc_TapInternational_Color_Black30 = 0x7f0602d0;
    public static final int tc_TapInternational_Color_Black40 = 0x7f0602d1;
    public static final int tc_TapInternational_Color_Black50 = 0x7f0602d2;
    public static final int tc_TapInternational_Color_Black60 = 0x7f0602d3;
    public static final int tc_TapInternational_Color_Black70 = 0x7f0602d4;
    public static final int tc_TapInternational_Color_Blue40 = 0x7f0602d5;
    public static final int tc_TapInternational_Color_Blue60 = 0x7f0602d6;
    public static final int tc_TapInternational_Color_Blue80 = 0x7f0602d7;
    public static final int tc_TapInternational_Color_Border = 0x7f0602d8;
    public static final int tc_TapInternational_Color_Caption = 0x7f0602d9;
    public static final int tc_TapInternational_Color_Coral40 = 0x7f0602da;
    public static final int tc_TapInternational_Color_Coral60 = 0x7f0602db;
    public static final int tc_TapInternational_Color_Coral80 = 0x7f0602dc;
    public static final int tc_TapInternational_Color_Divider = 0x7f0602dd;
    public static final int tc_TapInternational_Color_Green40 = 0x7f0602de;
    public static final int tc_TapInternational_Color_Green60 = 0x7f0602df;
    public static final int tc_TapInternational_Color_Green80 = 0x7f0602e0;
    public static final int tc_TapInternational_Color_Lilac40 = 0x7f0602e1;
    public static final int tc_TapInternational_Color_Lilac60 = 0x7f0602e2;
    public static final int tc_TapInternational_Color_Lilac80 = 0x7f0602e3;
    public static final int tc_TapInternational_Color_Modal = 0x7f0602e4;
    public static final int tc_TapInternational_Color_Overlay = 0x7f0602e5;
    public static final int tc_TapInternational_Color_Overlay_white = 0x7f0602e6;
    public static final int tc_TapInternational_Color_PrimaryBlack = 0x7f0602e7;
    public static final int tc_TapInternational_Color_PrimaryBlue = 0x7f0602e8;
    public static final int tc_TapInternational_Color_PrimaryCoral = 0x7f0602e9;
    public static final int tc_TapInternational_Color_PrimaryGreen = 0x7f0602ea;
    public static final int tc_TapInternational_Color_PrimaryLilac = 0x7f0602eb;
    public static final int tc_TapInternational_Color_PrimaryWhite = 0x7f0602ec;
    public static final int tc_TapInternational_Color_White10 = 0x7f0602ed;
    public static final int tc_TapInternational_Color_White20 = 0x7f0602ee;
    public static final int tc_TapInternational_Color_White_Body = 0x7f0602ef;
  }
  public static final class drawable {
    private drawable() {}

    public static final int bg_loading = 0x7f08015f;
    public static final int cancel = 0x7f080168;
    public static final int cancel_pressed = 0x7f080169;
    public static final int compliance_alert_negative_gray_bg = 0x7f08017d;
    public static final int compliance_alert_positive_bg = 0x7f08017e;
    public static final int compliance_bg_white_radius_8dp = 0x7f08017f;
    public static final int compliance_common_bg_toast = 0x7f080180;
    public static final int compliance_edit_cursor = 0x7f080181;
    public static final int compliance_loading = 0x7f080182;
    public static final int compliance_loading_bg = 0x7f080183;
    public static final int compliance_shape_bg_edit_text_18dp = 0x7f080184;
    public static final int compliance_shape_bg_switch_account = 0x7f080185;
    public static final int compliance_shape_solid_black_bg_12dp = 0x7f080186;
    public static final int ic_webview_close = 0x7f08019a;
    public static final int icon_back = 0x7f08019b;
    public static final int icon_close = 0x7f08019c;
    public static final int icon_triangle = 0x7f08019d;
    public static final int logo_tap_certification_service = 0x7f080295;
    public static final int tap_toast_avatar = 0x7f080356;
    public static final int toast_bg = 0x7f0803ae;
    public static final int web_container_background = 0x7f0803c3;
  }
  public static final class id {
    private id() {}

    public static final int alert_root = 0x7f0a005e;
    public static final int close = 0x7f0a0203;
    public static final int container = 0x7f0a0212;
    public static final int et_user_identification = 0x7f0a027c;
    public static final int et_user_real_name = 0x7f0a027d;
    public static final int fl_toast_loading = 0x7f0a0291;
    public static final int include_title_bar = 0x7f0a02c1;
    public static final int iv_back = 0x7f0a02dd;
    public static final int iv_close = 0x7f0a02de;
    public static final int iv_toast_loading = 0x7f0a02e1;
    public static final int ll_detail_tips = 0x7f0a05a5;
    public static final int ll_use_tap_real_name_tips = 0x7f0a05a7;
    public static final int progress = 0x7f0a065e;
    public static final int tv_agree_use_button = 0x7f0a0775;
    public static final int tv_alert_button_container = 0x7f0a0776;
    public static final int tv_alert_negative = 0x7f0a0777;
    public static final int tv_alert_positive = 0x7f0a0778;
    public static final int tv_detail_information_tips = 0x7f0a077f;
    public static final int tv_disagree_use_button = 0x7f0a0780;
    public static final int tv_function_button = 0x7f0a0782;
    public static final int tv_limit_tips = 0x7f0a0785;
    public static final int tv_real_name_tips = 0x7f0a0788;
    public static final int tv_switch_account_button = 0x7f0a078b;
    public static final int tv_tap_toast = 0x7f0a078c;
    public static final int tv_title = 0x7f0a078d;
    public static final int tv_toast_message = 0x7f0a078e;
    public static final int tv_user_authorization_verifying_tips = 0x7f0a078f;
    public static final int web_container = 0x7f0a07ad;
    public static final int web_content = 0x7f0a07ae;
    public static final int webview = 0x7f0a07b1;
  }
  public static final class layout {
    private layout() {}

    public static final int activty_tap_login = 0x7f0d001f;
    public static final int compliance_dialog_common_title_bar = 0x7f0d00a6;
    public static final int compliance_dialog_compliance_alert = 0x7f0d00a7;
    public static final int compliance_dialog_health_reminder = 0x7f0d00a8;
    public static final int compliance_dialog_real_name = 0x7f0d00a9;
    public static final int compliance_dialog_tap_authorization = 0x7f0d00aa;
    public static final int compliance_loading_dialog = 0x7f0d00ab;
    public static final int compliance_view_toast_message = 0x7f0d00ac;
    public static final int fragment_webview_login = 0x7f0d00be;
    public static final int toast_layout = 0x7f0d0224;
  }
  public static final class string {
    private string() {}

    public static final int compliance_dialog_tap_authorization_title = 0x7f130123;
    public static final int compliance_fetch_realname_fail = 0x7f130124;
    public static final int compliance_network_error = 0x7f130125;
    public static final int compliance_realname_success = 0x7f130126;
    public static final int compliance_retry = 0x7f130127;
    public static final int compliance_return_game = 0x7f130128;
    public static final int double_confirm_payment_error = 0x7f130139;
    public static final int login_account_logged_tip = 0x7f130180;
    public static final int page_purchase_on_internal_server_error = 0x7f1301ec;
    public static final int page_purchase_on_network_error = 0x7f1301ed;
    public static final int page_purchase_on_payment_canceled = 0x7f1301ee;
    public static final int page_purchase_on_payment_currency_code_not_support = 0x7f1301ef;
    public static final int page_purchase_on_payment_failed = 0x7f1301f0;
    public static final int page_purchase_on_sandbox_not_support = 0x7f1301f1;
    public static final int page_purchase_on_time_not_sync = 0x7f1301f2;
    public static final int page_purchase_on_too_many_request = 0x7f1301f3;
    public static final int wechat_pay_not_install = 0x7f13037d;
  }
  public static final class style {
    private style() {}

    public static final int TapInternational = 0x7f1401af;
    public static final int TapInternational_TextAppearance = 0x7f1401b0;
    public static final int TapInternational_TextAppearance_Body = 0x7f1401b1;
    public static final int TapInternational_TextAppearance_Body_12 = 0x7f1401b2;
    public static final int TapInternational_TextAppearance_Body_13 = 0x7f1401b3;
    public static final int TapInternational_TextAppearance_Body_14 = 0x7f1401b4;
    public static final int TapInternational_TextAppearance_Body_16 = 0x7f1401b5;
    public static final int TapInternational_TextAppearance_Body_16_Bold = 0x7f1401b6;
    public static final int TapInternational_TextAppearance_Body_16_Italic = 0x7f1401b7;
    public static final int TapInternational_TextAppearance_Caption = 0x7f1401b8;
    public static final int TapInternational_TextAppearance_Caption_10 = 0x7f1401b9;
    public static final int TapInternational_TextAppearance_Caption_11 = 0x7f1401ba;
    public static final int TapInternational_TextAppearance_Caption_11_Bold = 0x7f1401bb;
    public static final int TapInternational_TextAppearance_Caption_8 = 0x7f1401bc;
    public static final int TapInternational_TextAppearance_Caption_8_Bold = 0x7f1401bd;
    public static final int TapInternational_TextAppearance_Heading = 0x7f1401be;
    public static final int TapInternational_TextAppearance_Heading_12 = 0x7f1401bf;
    public static final int TapInternational_TextAppearance_Heading_12_Bold = 0x7f1401c0;
    public static final int TapInternational_TextAppearance_Heading_12_Bold_Italic = 0x7f1401c1;
    public static final int TapInternational_TextAppearance_Heading_13 = 0x7f1401c2;
    public static final int TapInternational_TextAppearance_Heading_13_Bold = 0x7f1401c3;
    public static final int TapInternational_TextAppearance_Heading_14 = 0x7f1401c4;
    public static final int TapInternational_TextAppearance_Heading_14_Bold = 0x7f1401c5;
    public static final int TapInternational_TextAppearance_Heading_14_Bold_Italic = 0x7f1401c6;
    public static final int TapInternational_TextAppearance_Heading_16 = 0x7f1401c7;
    public static final int TapInternational_TextAppearance_Heading_16_Bold = 0x7f1401c8;
    public static final int TapInternational_TextAppearance_Heading_16_Bold_Italic = 0x7f1401c9;
    public static final int TapInternational_TextAppearance_Heading_20 = 0x7f1401ca;
    public static final int TapInternational_TextAppearance_Heading_20_Bold = 0x7f1401cb;
    public static final int TapInternational_TextAppearance_Heading_20_Bold_Italic = 0x7f1401cc;
    public static final int TapInternational_TextAppearance_Heading_24 = 0x7f1401cd;
    public static final int TapInternational_TextAppearance_Heading_24_Bold = 0x7f1401ce;
    public static final int TapInternational_TextAppearance_Heading_24_Bold_Italic = 0x7f1401cf;
    public static final int TapInternational_TextAppearance_Heading_36 = 0x7f1401d0;
    public static final int TapInternational_TextAppearance_Heading_36_Bold = 0x7f1401d1;
    public static final int TapInternational_TextAppearance_Heading_68 = 0x7f1401d2;
    public static final int TapInternational_TextAppearance_Heading_68_Bold = 0x7f1401d3;
    public static final int TapInternational_TextAppearance_Heading_68_Bold_Italic = 0x7f1401d4;
    public static final int compliance_common_text_style = 0x7f140490;
  }
}

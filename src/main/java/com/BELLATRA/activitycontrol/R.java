package com.BELLATRA.activitycontrol;

public final class R {

    public static final class anim {
        public static final int zoom_in = 0x7f010000;
        public static final int zoom_out = 0x7f010001;
    }

    public static final class attr {
        public static final int font = 0x7f020000;
        public static final int fontProviderAuthority = 0x7f020001;
        public static final int fontProviderCerts = 0x7f020002;
        public static final int fontProviderFetchStrategy = 0x7f020003;
        public static final int fontProviderFetchTimeout = 0x7f020004;
        public static final int fontProviderPackage = 0x7f020005;
        public static final int fontProviderQuery = 0x7f020006;
        public static final int fontStyle = 0x7f020007;
        public static final int fontVariationSettings = 0x7f020008;
        public static final int fontWeight = 0x7f020009;
        public static final int ttcIndex = 0x7f02000a;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;
    }

    public static final class color {
        public static final int btn_solid_normal = 0x7f040000;
        public static final int btn_solid_pressed = 0x7f040001;
        public static final int btn_stroke_normal = 0x7f040002;
        public static final int btn_stroke_pressed = 0x7f040003;
        public static final int btncancel_solid_normal = 0x7f040004;
        public static final int btncancel_txt = 0x7f040005;
        public static final int colorPrimaryDark = 0x7f040006;
        public static final int dialog_body1_txt = 0x7f040007;
        public static final int dialog_body_bg = 0x7f040008;
        public static final int dialog_body_txt = 0x7f040009;
        public static final int dialog_title_bg = 0x7f04000a;
        public static final int dialog_title_txt = 0x7f04000b;
        public static final int dialog_translucent_gray = 0x7f04000c;
        public static final int dialog_translucent_white = 0x7f04000d;
        public static final int listView_txt = 0x7f04000e;
        public static final int notification_action_color_filter = 0x7f04000f;
        public static final int notification_gray = 0x7f040010;
        public static final int notification_icon_bg_color = 0x7f040011;
        public static final int ripple_material_light = 0x7f040012;
        public static final int secondary_text_default_material_light = 0x7f040013;
        public static final int title_end = 0x7f040014;
        public static final int title_start = 0x7f040015;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
        public static final int btn_height = 0x7f050002;
        public static final int btn_width = 0x7f050003;
        public static final int compat_button_inset_horizontal_material = 0x7f050004;
        public static final int compat_button_inset_vertical_material = 0x7f050005;
        public static final int compat_button_padding_horizontal_material = 0x7f050006;
        public static final int compat_button_padding_vertical_material = 0x7f050007;
        public static final int compat_control_corner_material = 0x7f050008;
        public static final int corner_radius = 0x7f050009;
        public static final int dialog_width = 0x7f05000a;
        public static final int edTxt_height = 0x7f05000b;
        public static final int edTxt_width = 0x7f05000c;
        public static final int horizontal_page_margin = 0x7f05000d;
        public static final int icon_large_height = 0x7f05000e;
        public static final int icon_large_width = 0x7f05000f;
        public static final int icon_normal_height = 0x7f050010;
        public static final int icon_normal_width = 0x7f050011;
        public static final int icon_notification_height = 0x7f050012;
        public static final int icon_notification_width = 0x7f050013;
        public static final int icon_small_height = 0x7f050014;
        public static final int icon_small_width = 0x7f050015;
        public static final int icon_title_img_width = 0x7f050016;
        public static final int listView_sectionLine_width = 0x7f050017;
        public static final int margin_huge = 0x7f050018;
        public static final int margin_large = 0x7f050019;
        public static final int margin_medium = 0x7f05001a;
        public static final int margin_normal = 0x7f05001b;
        public static final int margin_small = 0x7f05001c;
        public static final int margin_tiny = 0x7f05001d;
        public static final int margin_xlarge = 0x7f05001e;
        public static final int margin_xxlarge = 0x7f05001f;
        public static final int margin_xxlarge_plus3 = 0x7f050020;
        public static final int notification_action_icon_size = 0x7f050021;
        public static final int notification_action_text_size = 0x7f050022;
        public static final int notification_big_circle_margin = 0x7f050023;
        public static final int notification_content_margin_start = 0x7f050024;
        public static final int notification_large_icon_height = 0x7f050025;
        public static final int notification_large_icon_width = 0x7f050026;
        public static final int notification_main_column_padding_top = 0x7f050027;
        public static final int notification_media_narrow_margin = 0x7f050028;
        public static final int notification_right_icon_size = 0x7f050029;
        public static final int notification_right_side_padding_top = 0x7f05002a;
        public static final int notification_small_icon_background_padding = 0x7f05002b;
        public static final int notification_small_icon_size_as_large = 0x7f05002c;
        public static final int notification_subtext_size = 0x7f05002d;
        public static final int notification_top_pad = 0x7f05002e;
        public static final int notification_top_pad_large_text = 0x7f05002f;
        public static final int padding_normal = 0x7f050030;
        public static final int padding_small = 0x7f050031;
        public static final int stroke_width = 0x7f050032;
        public static final int title_bar_height = 0x7f050033;
        public static final int txt_large = 0x7f050034;
        public static final int txt_normal = 0x7f050035;
        public static final int txt_small = 0x7f050036;
        public static final int vertical_page_margin = 0x7f050037;
    }

    public static final class drawable {
        public static final int border = 0x7f060000;
        public static final int box_bg = 0x7f060001;
        public static final int btn_bg = 0x7f060002;
        public static final int btn_normal = 0x7f060003;
        public static final int btn_pressed = 0x7f060004;
        public static final int btncancel_bg = 0x7f060005;
        public static final int btncancel_normal = 0x7f060006;
        public static final int device_rx = 0x7f060007;
        public static final int device_tx_animation_1 = 0x7f060008;
        public static final int device_tx_animation_2 = 0x7f060009;
        public static final int device_tx_animation_3 = 0x7f06000a;
        public static final int device_tx_animation_4 = 0x7f06000b;
        public static final int exit_btn = 0x7f06000c;
        public static final int ic_exit = 0x7f06000d;
        public static final int ic_exit_pressed = 0x7f06000e;
        public static final int ic_ground_1 = 0x7f06000f;
        public static final int ic_ground_2 = 0x7f060010;
        public static final int ic_launcher = 0x7f060011;
        public static final int ic_notification_large = 0x7f060012;
        public static final int ic_pause = 0x7f060013;
        public static final int ic_pause_disable = 0x7f060014;
        public static final int ic_pause_pressed = 0x7f060015;
        public static final int ic_play = 0x7f060016;
        public static final int ic_play_disable = 0x7f060017;
        public static final int ic_play_pressed = 0x7f060018;
        public static final int ic_radio_btn_checked = 0x7f060019;
        public static final int ic_radio_btn_checked_pressed = 0x7f06001a;
        public static final int ic_radio_btn_normal = 0x7f06001b;
        public static final int ic_radio_btn_normal_pressed = 0x7f06001c;
        public static final int ic_settings_normal = 0x7f06001d;
        public static final int ic_settings_p = 0x7f06001e;
        public static final int ic_settings_pressed = 0x7f06001f;
        public static final int ic_stop = 0x7f060020;
        public static final int ic_stop_disable = 0x7f060021;
        public static final int ic_stop_pressed = 0x7f060022;
        public static final int notification_action_background = 0x7f060023;
        public static final int notification_bg = 0x7f060024;
        public static final int notification_bg_low = 0x7f060025;
        public static final int notification_bg_low_normal = 0x7f060026;
        public static final int notification_bg_low_pressed = 0x7f060027;
        public static final int notification_bg_normal = 0x7f060028;
        public static final int notification_bg_normal_pressed = 0x7f060029;
        public static final int notification_icon_background = 0x7f06002a;
        public static final int notification_template_icon_bg = 0x7f06002b;
        public static final int notification_template_icon_low_bg = 0x7f06002c;
        public static final int notification_tile_bg = 0x7f06002d;
        public static final int notify_panel_notification_icon_bg = 0x7f06002e;
        public static final int pause_btn = 0x7f06002f;
        public static final int play_btn = 0x7f060030;
        public static final int radio_btn = 0x7f060031;
        public static final int round_shape = 0x7f060032;
        public static final int screencapture_activity_bg = 0x7f060033;
        public static final int settings = 0x7f060034;
        public static final int syncast = 0x7f060035;
        public static final int window_title_bg = 0x7f060036;
        public static final int window_title_dropshadow = 0x7f060037;
        public static final int window_title_shadow = 0x7f060038;
    }

    public static final class id {
        public static final int LinearLayout1 = 0x7f070000;
        public static final int action_container = 0x7f070001;
        public static final int action_divider = 0x7f070002;
        public static final int action_image = 0x7f070003;
        public static final int action_settings = 0x7f070004;
        public static final int action_text = 0x7f070005;
        public static final int actions = 0x7f070006;
        public static final int async = 0x7f070007;
        public static final int audioSwitch = 0x7f070008;
        public static final int blocking = 0x7f070009;
        public static final int btnCancelLogin = 0x7f07000a;
        public static final int btnLogin = 0x7f07000b;
        public static final int btnSettings = 0x7f07000c;
        public static final int btn_encoder_ok = 0x7f07000d;
        public static final int button_exit = 0x7f07000e;
        public static final int button_start_record = 0x7f07000f;
        public static final int chronometer = 0x7f070010;
        public static final int device_ip = 0x7f070011;
        public static final int device_name = 0x7f070012;
        public static final int etLoginCode = 0x7f070013;
        public static final int forever = 0x7f070014;
        public static final int hw_encoder = 0x7f070015;
        public static final int ic_ground_2 = 0x7f070016;
        public static final int icon = 0x7f070017;
        public static final int icon_group = 0x7f070018;
        public static final int icon_iv = 0x7f070019;
        public static final int info = 0x7f07001a;
        public static final int italic = 0x7f07001b;
        public static final int line1 = 0x7f07001c;
        public static final int line3 = 0x7f07001d;
        public static final int ll_pmp_item_info = 0x7f07001e;
        public static final int loginLayout_root = 0x7f07001f;
        public static final int lv_pmp_list = 0x7f070020;
        public static final int normal = 0x7f070021;
        public static final int notification_background = 0x7f070022;
        public static final int notification_main_column = 0x7f070023;
        public static final int notification_main_column_container = 0x7f070024;
        public static final int right_icon = 0x7f070025;
        public static final int right_side = 0x7f070026;
        public static final int server_spinner = 0x7f070027;
        public static final int signal_animation = 0x7f070028;
        public static final int spinner_encoder = 0x7f070029;
        public static final int sw_encoder = 0x7f07002a;
        public static final int tableRow1 = 0x7f07002b;
        public static final int tag_transition_group = 0x7f07002c;
        public static final int text = 0x7f07002d;
        public static final int text2 = 0x7f07002e;
        public static final int textView1 = 0x7f07002f;
        public static final int textView2 = 0x7f070030;
        public static final int time = 0x7f070031;
        public static final int title = 0x7f070032;
        public static final int title_setting = 0x7f070033;
        public static final int tvLoginDescription = 0x7f070034;
        public static final int tvSettingsTitle = 0x7f070035;
        public static final int tv_icon = 0x7f070036;
        public static final int tv_ip = 0x7f070037;
        public static final int tv_name = 0x7f070038;
        public static final int txtDiaTitle = 0x7f070039;
        public static final int txt_audio = 0x7f07003a;
        public static final int txt_hardware = 0x7f07003b;
        public static final int txt_hardware11 = 0x7f07003c;
        public static final int txt_softdware = 0x7f07003d;
        public static final int txt_software = 0x7f07003e;
        public static final int version_number = 0x7f07003f;
        public static final int view_notification_layout = 0x7f070040;
        public static final int warningLayout_root = 0x7f070041;
        public static final int warning_message = 0x7f070042;
        public static final int warning_ok = 0x7f070043;
        public static final int warning_title = 0x7f070044;
    }

    public static final class integer {
        public static final int alpha0 = 0x7f080000;
        public static final int alpha1 = 0x7f080001;
        public static final int duration = 0x7f080002;
        public static final int loginCode_maxLength = 0x7f080003;
        public static final int status_bar_notification_info_maxnum = 0x7f080004;
    }

    public static final class layout {
        public static final int activity_login = 0x7f090000;
        public static final int activity_main = 0x7f090001;
        public static final int activity_main_landscape = 0x7f090002;
        public static final int activity_screencapture = 0x7f090003;
        public static final int activity_settings = 0x7f090004;
        public static final int dialog_setting = 0x7f090005;
        public static final int notification_action = 0x7f090006;
        public static final int notification_action_tombstone = 0x7f090007;
        public static final int notification_template_custom_big = 0x7f090008;
        public static final int notification_template_icon_group = 0x7f090009;
        public static final int notification_template_part_chronometer = 0x7f09000a;
        public static final int notification_template_part_time = 0x7f09000b;
        public static final int server_list_item = 0x7f09000c;
        public static final int view_dialog_box = 0x7f09000d;
        public static final int view_dialog_encoder = 0x7f09000e;
        public static final int view_notification = 0x7f09000f;
        public static final int warning = 0x7f090010;
        public static final int window_title = 0x7f090011;
    }

    public static final class menu {
        public static final int main = 0x7f0a0000;
    }

    public static final class string {
        public static final int ScreenCapture = 0x7f0b0000;
        public static final int User_denied_screen_sharing_permission = 0x7f0b0001;
        public static final int action_settings = 0x7f0b0002;
        public static final int app_is_running = 0x7f0b0003;
        public static final int app_name = 0x7f0b0004;
        public static final int audio = 0x7f0b0005;
        public static final int cancel = 0x7f0b0006;
        public static final int encoder = 0x7f0b0007;
        public static final int exit = 0x7f0b0008;
        public static final int hardware = 0x7f0b0009;
        public static final int ip = 0x7f0b000a;
        public static final int kpmserrormessage_authenticationfailed_warning = 0x7f0b000b;
        public static final int kpmserrormessage_command_handlernotfound_warning = 0x7f0b000c;
        public static final int kpmserrormessage_command_parseerror_warning = 0x7f0b000d;
        public static final int kpmserrormessage_default_warning = 0x7f0b000e;
        public static final int kpmserrormessage_featurenotsupport_warning = 0x7f0b000f;
        public static final int kpmserrormessage_other_error_warning = 0x7f0b0010;
        public static final int kpmserrormessage_peernotaccept_joinerexist_warning = 0x7f0b0011;
        public static final int kpmserrormessage_peernotaccept_maxclient_warning = 0x7f0b0012;
        public static final int kpmserrormessage_peernotaccept_notallow_warning = 0x7f0b0013;
        public static final int kpmserrormessage_peernotaccept_notcompatible_warning = 0x7f0b0014;
        public static final int kpmserrormessage_peernotaccept_warning = 0x7f0b0015;
        public static final int kpmserrormessage_peerunreachable_warning = 0x7f0b0016;
        public static final int loginCode = 0x7f0b0017;
        public static final int login_failed = 0x7f0b0018;
        public static final int no_device_warning = 0x7f0b0019;
        public static final int ok = 0x7f0b001a;
        public static final int preview = 0x7f0b001b;
        public static final int select_server = 0x7f0b001c;
        public static final int settings = 0x7f0b001d;
        public static final int software = 0x7f0b001e;
        public static final int status_bar_notification_info_overflow = 0x7f0b001f;
        public static final int title_name = 0x7f0b0020;
        public static final int warning = 0x7f0b0021;
    }

    public static final class style {
        public static final int AnimZoom = 0x7f0c0000;
        public static final int AppBaseTheme = 0x7f0c0001;
        public static final int AppTheme = 0x7f0c0002;
        public static final int CustomDialog = 0x7f0c0003;
        public static final int CustomRadioBtn = 0x7f0c0004;
        public static final int CustomTitleBar = 0x7f0c0005;
        public static final int CustomTitleBarBg = 0x7f0c0006;
        public static final int TextAppearance_Compat_Notification = 0x7f0c0007;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c0008;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c0009;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c000a;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c000b;
        public static final int Theme_Base = 0x7f0c000c;
        public static final int Theme_Sample = 0x7f0c000d;
        public static final int Theme_Transparent = 0x7f0c000e;
        public static final int Widget = 0x7f0c000f;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c0010;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c0011;
    }

    public static final class styleable {
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int FontFamily_fontProviderQuery = 0x00000005;
        public static final int[] FontFamily = {
            0x7f020001, 0x7f020002, 0x7f020003, 0x7f020004, 0x7f020005, 0x7f020006
        };
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static final int FontFamilyFont_font = 0x00000005;
        public static final int FontFamilyFont_fontStyle = 0x00000006;
        public static final int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static final int FontFamilyFont_fontWeight = 0x00000008;
        public static final int FontFamilyFont_ttcIndex = 0x00000009;
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f020000,
            0x7f020007, 0x7f020008, 0x7f020009, 0x7f02000a
        };
    }

    public static final class xml {
        public static final int functions = 0x7f0e0000;
    }
}

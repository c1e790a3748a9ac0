package com.parse;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int font = 2130968823;

        public static final int fontProviderAuthority = 2130968825;

        public static final int fontProviderCerts = 2130968826;

        public static final int fontProviderFetchStrategy = 2130968827;

        public static final int fontProviderFetchTimeout = 2130968828;

        public static final int fontProviderPackage = 2130968829;

        public static final int fontProviderQuery = 2130968830;

        public static final int fontStyle = 2130968831;

        public static final int fontWeight = 2130968833;
    }

    public static final class bool {

        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {

        private color() {
        }

        public static final int notification_action_color_filter = 2131099772;

        public static final int notification_icon_bg_color = 2131099773;

        public static final int ripple_material_light = 2131099790;

        public static final int secondary_text_default_material_light = 2131099792;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165262;

        public static final int compat_button_inset_vertical_material = 2131165263;

        public static final int compat_button_padding_horizontal_material = 2131165264;

        public static final int compat_button_padding_vertical_material = 2131165265;

        public static final int compat_control_corner_material = 2131165266;

        public static final int notification_action_icon_size = 2131165377;

        public static final int notification_action_text_size = 2131165378;

        public static final int notification_big_circle_margin = 2131165379;

        public static final int notification_content_margin_start = 2131165380;

        public static final int notification_large_icon_height = 2131165381;

        public static final int notification_large_icon_width = 2131165382;

        public static final int notification_main_column_padding_top = 2131165383;

        public static final int notification_media_narrow_margin = 2131165384;

        public static final int notification_right_icon_size = 2131165385;

        public static final int notification_right_side_padding_top = 2131165386;

        public static final int notification_small_icon_background_padding = 2131165387;

        public static final int notification_small_icon_size_as_large = 2131165388;

        public static final int notification_subtext_size = 2131165389;

        public static final int notification_top_pad = 2131165390;

        public static final int notification_top_pad_large_text = 2131165391;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int notification_action_background = 2131231005;

        public static final int notification_bg = 2131231006;

        public static final int notification_bg_low = 2131231007;

        public static final int notification_bg_low_normal = 2131231008;

        public static final int notification_bg_low_pressed = 2131231009;

        public static final int notification_bg_normal = 2131231010;

        public static final int notification_bg_normal_pressed = 2131231011;

        public static final int notification_icon_background = 2131231012;

        public static final int notification_template_icon_bg = 2131231013;

        public static final int notification_template_icon_low_bg = 2131231014;

        public static final int notification_tile_bg = 2131231015;

        public static final int notify_panel_notification_icon_bg = 2131231016;
    }

    public static final class id {

        private id() {
        }

        public static final int action_container = 2131296272;

        public static final int action_divider = 2131296274;

        public static final int action_image = 2131296275;

        public static final int action_text = 2131296281;

        public static final int actions = 2131296282;

        public static final int async = 2131296289;

        public static final int blocking = 2131296296;

        public static final int chronometer = 2131296356;

        public static final int forever = 2131296453;

        public static final int icon = 2131296485;

        public static final int icon_group = 2131296486;

        public static final int info = 2131296537;

        public static final int italic = 2131296540;

        public static final int line1 = 2131296546;

        public static final int line3 = 2131296547;

        public static final int normal = 2131296641;

        public static final int notification_background = 2131296642;

        public static final int notification_main_column = 2131296643;

        public static final int notification_main_column_container = 2131296644;

        public static final int right_icon = 2131296686;

        public static final int right_side = 2131296687;

        public static final int tag_transition_group = 2131296758;

        public static final int text = 2131296763;

        public static final int text2 = 2131296764;

        public static final int time = 2131296773;

        public static final int title = 2131296774;
    }

    public static final class integer {

        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131361806;
    }

    public static final class layout {

        private layout() {
        }

        public static final int notification_action = 2131492967;

        public static final int notification_action_tombstone = 2131492968;

        public static final int notification_template_custom_big = 2131492975;

        public static final int notification_template_icon_group = 2131492976;

        public static final int notification_template_part_chronometer = 2131492980;

        public static final int notification_template_part_time = 2131492981;
    }

    public static final class string {

        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131821010;
    }

    public static final class style {

        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131886367;

        public static final int TextAppearance_Compat_Notification_Info = 2131886368;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131886370;

        public static final int TextAppearance_Compat_Notification_Time = 2131886373;

        public static final int TextAppearance_Compat_Notification_Title = 2131886375;

        public static final int Widget_Compat_NotificationActionContainer = 2131886543;

        public static final int Widget_Compat_NotificationActionText = 2131886544;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] FontFamily = {2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830};

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968823, 2130968831, 2130968832, 2130968833, 2130969117};

        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_android_fontVariationSettings = 4;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_android_ttcIndex = 3;

        public static final int FontFamilyFont_font = 5;

        public static final int FontFamilyFont_fontStyle = 6;

        public static final int FontFamilyFont_fontVariationSettings = 7;

        public static final int FontFamilyFont_fontWeight = 8;

        public static final int FontFamilyFont_ttcIndex = 9;
    }
}

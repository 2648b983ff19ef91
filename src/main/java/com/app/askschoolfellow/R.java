package com.app.askschoolfellow;

public final class R {
    public static final class anim {
        public static final int animation_run_list=0x7f040000;
        public static final int fellow_popup_cover=0x7f040001;
        public static final int fellow_popup_discover=0x7f040002;
        public static final int sex_cover=0x7f040003;
        public static final int sex_discover=0x7f040004;
        public static final int slide_in_from_bottom=0x7f040005;
        public static final int slide_in_from_top=0x7f040006;
        public static final int slide_out_to_bottom=0x7f040007;
        public static final int slide_out_to_top=0x7f040008;
    }

    public static final class attr {
        public static final int animate=0x7f010005;
        public static final int auto_play=0x7f01001d;
        public static final int barColor=0x7f010029;
        public static final int barLength=0x7f010031;
        public static final int barWidth=0x7f010030;
        public static final int borderWidth=0x7f010000;
        public static final int centered=0x7f01001f;
        public static final int circleColor=0x7f01002e;
        public static final int contourColor=0x7f010032;
        public static final int contourSize=0x7f010033;
        public static final int delayMillis=0x7f01002d;
        public static final int fillColor=0x7f010020;
        public static final int freezesAnimation=0x7f010036;
        public static final int gifSource=0x7f010034;
        public static final int imgbackgroundcolor=0x7f01001c;
        public static final int isOpaque=0x7f010035;
        public static final int offBorderColor=0x7f010001;
        public static final int offColor=0x7f010002;
        public static final int onColor=0x7f010003;
        public static final int pageColor=0x7f010021;
        public static final int ptrAdapterViewBackground=0x7f010016;
        public static final int ptrAnimationStyle=0x7f010012;
        public static final int ptrDrawable=0x7f01000c;
        public static final int ptrDrawableBottom=0x7f010018;
        public static final int ptrDrawableEnd=0x7f01000e;
        public static final int ptrDrawableStart=0x7f01000d;
        public static final int ptrDrawableTop=0x7f010017;
        public static final int ptrHeaderBackground=0x7f010007;
        public static final int ptrHeaderSubTextColor=0x7f010009;
        public static final int ptrHeaderTextAppearance=0x7f010010;
        public static final int ptrHeaderTextColor=0x7f010008;
        public static final int ptrListViewExtrasEnabled=0x7f010014;
        public static final int ptrMode=0x7f01000a;
        public static final int ptrOverScroll=0x7f01000f;
        public static final int ptrRefreshableViewBackground=0x7f010006;
        public static final int ptrRotateDrawableWhilePulling=0x7f010015;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f010013;
        public static final int ptrShowIndicator=0x7f01000b;
        public static final int ptrSubHeaderTextAppearance=0x7f010011;
        public static final int radius=0x7f010022;
        public static final int radiuswheel=0x7f01002f;
        public static final int rimColor=0x7f01002a;
        public static final int rimWidth=0x7f01002b;
        public static final int snap=0x7f010023;
        public static final int spinSpeed=0x7f01002c;
        public static final int spotColor=0x7f010004;
        public static final int strokeColor=0x7f010024;
        public static final int strokeWidth=0x7f010025;
        public static final int text=0x7f010026;
        public static final int textColor=0x7f010027;
        public static final int textSize=0x7f010028;
        public static final int txtfontsize=0x7f01001a;
        public static final int txttext=0x7f010019;
        public static final int txttextcolor=0x7f01001b;
        public static final int vpiCirclePageIndicatorStyle=0x7f01001e;
    }
    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f0b0000;
        public static final int default_circle_indicator_snap=0x7f0b0001;
    }

    public static final class color {
        public static final int AlphaBlack=0x7f0a0021;
        public static final int activity_bg_color=0x7f0a003a;
        public static final int alpha=0x7f0a001c;
        public static final int alpha_half=0x7f0a001d;
        public static final int ask_tag=0x7f0a002e;
        public static final int backcolor=0x7f0a0024;
        public static final int bg_et_sendmsg=0x7f0a0030;
        public static final int bg_search_color=0x7f0a0042;
        public static final int bg_send_voice_common=0x7f0a0034;
        public static final int bg_send_voice_press=0x7f0a0035;
        public static final int bg_sendmsg=0x7f0a002f;
        public static final int black=0x7f0a0022;
        public static final int blue=0x7f0a0020;
        public static final int blue_zx=0x7f0a0010;
        public static final int category_tab_highlight_bg=0x7f0a0040;
        public static final int category_tab_highlight_dark_bg=0x7f0a0041;
        public static final int category_tab_highlight_text=0x7f0a003e;
        public static final int category_tab_highlight_text_dark=0x7f0a003f;
        public static final int category_tab_text=0x7f0a003c;
        public static final int category_tab_text_dark=0x7f0a003d;
        public static final int center_sendmsg=0x7f0a0031;
        public static final int chingWhite=0x7f0a0005;
        public static final int ching_circle=0x7f0a0001;
        public static final int ching_mainColor=0x7f0a0000;
        public static final int coin=0x7f0a0013;
        public static final int default_circle_indicator_fill_color=0x7f0a0043;
        public static final int default_circle_indicator_page_color=0x7f0a0044;
        public static final int default_circle_indicator_stroke_color=0x7f0a0045;
        public static final int divider=0x7f0a0039;
        public static final int giftcolor=0x7f0a0026;
        public static final int gold_cfb=0x7f0a000f;
        public static final int golds=0x7f0a0017;
        public static final int gray_border=0x7f0a0006;
        public static final int gray_checkboxText=0x7f0a0009;
        public static final int gray_circleText=0x7f0a0036;
        public static final int gray_editorText=0x7f0a0008;
        public static final int gray_hint=0x7f0a0007;
        public static final int gray_mainBgColor=0x7f0a0002;
        public static final int gray_silderbar=0x7f0a000a;
        public static final int gray_silderbar_border=0x7f0a000b;
        public static final int green_circle=0x7f0a000c;
        public static final int headbg=0x7f0a0016;
        public static final int information_count=0x7f0a0015;
        public static final int item_select=0x7f0a0023;
        public static final int mygiftcolor=0x7f0a0027;
        public static final int orange=0x7f0a001f;
        public static final int orange_circle=0x7f0a000d;
        public static final int purple_circle=0x7f0a000e;
        public static final int red=0x7f0a0012;
        public static final int red_setting=0x7f0a0014;
        public static final int red_sex_05=0x7f0a0011;
        public static final int reg_blue=0x7f0a002d;
        public static final int reward_common=0x7f0a0033;
        public static final int reward_press=0x7f0a0032;
        public static final int sliderTitleBg=0x7f0a0028;
        public static final int sliderTitleText=0x7f0a001a;
        public static final int sliderbar=0x7f0a002b;
        public static final int sliderbarBg=0x7f0a002a;
        public static final int splitbar=0x7f0a0029;
        public static final int state_benke=0x7f0a0037;
        public static final int state_yjs=0x7f0a0038;
        public static final int textBlue=0x7f0a0018;
        public static final int textGoldColor=0x7f0a0019;
        public static final int thirty_transparent_black=0x7f0a001e;
        public static final int top_category_bar_background=0x7f0a003b;
        public static final int txtcolor=0x7f0a0025;
        public static final int username=0x7f0a002c;
        public static final int voice_length=0x7f0a001b;
        public static final int white=0x7f0a0003;
        public static final int white_gray=0x7f0a0004;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060007;
        public static final int activity_vertical_margin=0x7f060008;
        public static final int category_tab_text=0x7f06000c;
        public static final int default_circle_indicator_radius=0x7f060005;
        public static final int default_circle_indicator_stroke_width=0x7f060006;
        public static final int head_size=0x7f06000a;
        public static final int header_footer_left_right_padding=0x7f060003;
        public static final int header_footer_top_bottom_padding=0x7f060004;
        public static final int indicator_corner_radius=0x7f060001;
        public static final int indicator_internal_padding=0x7f060002;
        public static final int indicator_right_padding=0x7f060000;
        public static final int title_bar_height=0x7f060009;
        public static final int top_category_height=0x7f06000b;
    }

}

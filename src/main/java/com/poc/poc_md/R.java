package com.poc.poc_md;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_back=0x7f020000;
        public static final int custom_launch=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int old_view_refresh=0x7f020003;
        public static final int player_play=0x7f020004;
        public static final int radio_pause_button=0x7f020005;
        public static final int radio_play_button=0x7f020006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class id {
        public static final int actionBtn=0x7f080004;
        public static final int action_exit=0x7f080008;
        public static final int linearLayout=0x7f080001;
        public static final int notifyTextView=0x7f080003;
        public static final int notifylayout=0x7f080002;
        public static final int pauseBtn=0x7f080005;
        public static final int rsBtn=0x7f080007;
        public static final int scrollView=0x7f080000;
        public static final int seekBar=0x7f080006;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int menu_main=0x7f070000;
    }
    public static final class string {
        public static final int action_exit=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int reload_str=0x7f050002;
        public static final int volume_str=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}

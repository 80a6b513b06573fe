package com.torvalio.browser2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int oat=0x7f020001;
    }
    public static final class id {
        public static final int error_console=0x7f070002;
        public static final int fullscreen_custom_content=0x7f070001;
        public static final int main_content=0x7f070003;
        public static final int menu_settings=0x7f070005;
        public static final int progress_indicator=0x7f070004;
        public static final int web_engine=0x7f070000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int custom_screen=0x7f030001;
        public static final int video_loading_progress=0x7f030002;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int loading_video=0x7f040003;
        public static final int menu_settings=0x7f040001;
        public static final int title_activity_main=0x7f040002;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}

package com.alrimex.npgo;

public final class R {

    public static final class style {
        public static final int Theme_NPGo_Launch = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 0x7f020000;
        public static final int ic_launcher_monochrome = 0x7f020001;
        public static final int npgo_logo = 0x7f020002;
    }

    public static final class color {
        public static final int alrimex_window_background = 0x7f010000;
        public static final int ic_launcher_background = 0x7f010001;
    }
}

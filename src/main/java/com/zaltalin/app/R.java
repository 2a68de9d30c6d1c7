package com.zaltalin.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int logo = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class color {
        public static int zaltalin_green = 0x7f020008;
        public static int zaltalin_green_light = 0x7f020009;
        public static int zaltalin_cream = 0x7f020007;
        public static int zaltalin_ink = 0x7f02000a;
        public static int white = 0x7f02000d;
        public static int black = 0x7f020002;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int tab_exam = 0x7f090057;
        public static int tab_blogs = 0x7f090056;
        public static int tab_smartway = 0x7f090059;
        public static int tab_profile = 0x7f090058;
        public static int offline = 0x7f09004c;
        public static int loading = 0x7f090010;
        private string() {}
    }

    public static final class style {
        public static int Theme_Zaltalin = 0x7f0a000a;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }
}

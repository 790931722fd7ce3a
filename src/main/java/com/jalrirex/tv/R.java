package com.jalrirex.tv;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int ink = 0x7f010000;
    }

    public static final class drawable {
        private drawable() { }

        public static int tv_banner = 0x7f020000;
    }

    public static final class id {
        private id() { }

        public static int no_signal = 0x7f030000;
        public static int root = 0x7f030001;
        public static int web = 0x7f030002;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f060000;
        public static int no_signal_description = 0x7f060001;
    }

    public static final class style {
        private style() { }

        public static int Theme_JalriRexTv = 0x7f070000;
    }
}

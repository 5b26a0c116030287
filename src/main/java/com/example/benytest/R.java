package com.example.benytest;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;

        private color() {}
    }

    public static final class drawable {
        public static int ic_bunny = 0x7f040000;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
        public static int ic_roll_notification = 0x7f04000a;
        public static int ic_ui_calculate = 0x7f04000b;
        public static int ic_ui_close = 0x7f04000c;
        public static int ic_ui_help = 0x7f04000d;
        public static int ic_ui_history = 0x7f04000e;
        public static int ic_ui_machine = 0x7f04000f;
        public static int ic_ui_moon = 0x7f040010;
        public static int ic_ui_pause = 0x7f040011;
        public static int ic_ui_play = 0x7f040012;
        public static int ic_ui_stop = 0x7f040013;
        public static int ic_ui_sun = 0x7f040014;
        public static int ic_ui_timer = 0x7f040015;
        public static int ic_ui_weight = 0x7f040016;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_BenyTest = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}

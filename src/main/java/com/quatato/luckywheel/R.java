package com.quatato.luckywheel;

public final class R {
    private R() {}

    public static final class id {
        public static int root = 0x7f080193;
        public static int toolbar = 0x7f0801f9;
        public static int body = 0x7f080064;
        public static int headline = 0x7f0800e3;
        public static int code = 0x7f080086;
        public static int note = 0x7f08015a;
        public static int btnCopy = 0x7f08006b;
        public static int btnLine = 0x7f08006c;
        public static int btnRebind = 0x7f08006e;
        public static int btnCheck = 0x7f08006a;
        public static int btnMove = 0x7f08006d;
        public static int btnShop = 0x7f08006f;
        public static int msg = 0x7f08012c;

        private id() {}
    }

    public static final class layout {
        public static int activity_license = 0x7f0b001c;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_LuckyWheel = 0x7f1002ad;
        public static int Theme_LuckyWheel_License = 0x7f1002ae;

        private style() {}
    }

    public static final class color {
        public static int brand = 0x7f050021;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {}
    }
}

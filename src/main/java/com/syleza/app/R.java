package com.syleza.app;

public final class R {

    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_SyleZa = 0x7f0e010a;
        public static int Theme_SyleZa_Pair = 0x7f0e010b;
    }

    public static final class color {
        private color() {}
        public static int brand_ok    = 0x7f05002b;
        public static int brand_warn  = 0x7f05002d;
        public static int brand_bg    = 0x7f050021;
        public static int brand_bg2   = 0x7f050022;
        public static int brand_ink   = 0x7f050029;
        public static int brand_deep  = 0x7f050025;
        public static int brand_dim   = 0x7f050026;
        public static int brand_green = 0x7f050028;
        public static int brand_gold  = 0x7f050027;
        public static int brand_blue     = 0x7f050023;
        public static int brand_blue_mid = 0x7f050024;
        public static int brand_line  = 0x7f05002a;
        public static int brand_panel = 0x7f05002c;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_focus         = 0x7f070053;
        public static int launch_bg         = 0x7f070060;
        public static int launch_gradient   = 0x7f070061;
        public static int launch_logo       = 0x7f070062;
        public static int list_selector     = 0x7f070063;
        public static int row_bg            = 0x7f070071;
        public static int splash_phone      = 0x7f070072;
        public static int splash_tv         = 0x7f070073;
        public static int tv_banner         = 0x7f070077;
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
    }

    public static final class id {
        private id() {}
        public static int web          = 0x7f0800c0;
        public static int pairStatus   = 0x7f08007c;
        public static int connName     = 0x7f08004f;
        public static int connDetail   = 0x7f08004e;
        public static int deviceList   = 0x7f080059;
        public static int devName      = 0x7f080057;
        public static int devAddr      = 0x7f080056;
        public static int devRssi      = 0x7f080058;
        public static int btnBatt      = 0x7f080041;
        public static int btnCalAcc    = 0x7f080042;
        public static int btnStop      = 0x7f080046;
        public static int btnZero      = 0x7f080047;
        public static int btnDisconnect = 0x7f080043;
        public static int btnScan      = 0x7f080045;
        public static int btnDone      = 0x7f080044;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main   = 0x7f0b001c;
        public static int activity_pair   = 0x7f0b001d;
        public static int item_device     = 0x7f0b0021;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths            = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}

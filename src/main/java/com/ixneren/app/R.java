package com.ixneren.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05003c;
        public static int wg_bg = 0x7f050061;
        public static int wg_blue = 0x7f050062;
        public static int wg_lime = 0x7f050063;
        public static int wg_line = 0x7f050064;
        public static int wg_orange = 0x7f050065;
        public static int wg_text = 0x7f050066;
        public static int wg_text2 = 0x7f050067;
        public static int wg_text3 = 0x7f050068;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_navo_aircargo = 0x7f070062;
        public static int ic_navo_freightrates = 0x7f070063;
        public static int ic_navo_loading = 0x7f070064;
        public static int ic_navo_mark = 0x7f070065;
        public static int ic_navo_schedules = 0x7f070066;
        public static int ic_navo_tracking = 0x7f070067;
        public static int splash = 0x7f070076;
        public static int wallpaper_blue = 0x7f07007a;
        public static int wallpaper_lets = 0x7f07007b;
        public static int wallpaper_products = 0x7f07007c;
        public static int wallpaper_ring = 0x7f07007d;
        public static int wg_bg = 0x7f07007e;
        public static int wg_line = 0x7f07007f;
        public static int wg_row_bg = 0x7f070080;
    }

    public static final class id {
        private id() {}
        public static int wg_delay = 0x7f0800c8;
        public static int wg_empty = 0x7f0800c9;
        public static int wg_eta = 0x7f0800ca;
        public static int wg_foot = 0x7f0800cb;
        public static int wg_gap = 0x7f0800cc;
        public static int wg_head = 0x7f0800cd;
        public static int wg_icon = 0x7f0800ce;
        public static int wg_label = 0x7f0800cf;
        public static int wg_list = 0x7f0800d0;
        public static int wg_live = 0x7f0800d1;
        public static int wg_more = 0x7f0800d2;
        public static int wg_ref = 0x7f0800d3;
        public static int wg_root = 0x7f0800d4;
        public static int wg_route = 0x7f0800d5;
        public static int wg_row = 0x7f0800d6;
        public static int wg_status = 0x7f0800d7;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_launcher = 0x7f0b002f;
        public static int widget_launcher_row = 0x7f0b0030;
        public static int widget_preview_launcher = 0x7f0b0031;
        public static int widget_preview_watchlist = 0x7f0b0032;
        public static int widget_watchlist = 0x7f0b0033;
        public static int widget_watchlist_row = 0x7f0b0034;
        public static int widget_watchlist_small = 0x7f0b0035;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0025;
        public static int package_name = 0x7f0d002a;
        public static int title_activity_main = 0x7f0d002d;
        public static int wg_launcher_desc = 0x7f0d002e;
        public static int wg_launcher_name = 0x7f0d002f;
        public static int wg_watchlist_desc = 0x7f0d0030;
        public static int wg_watchlist_name = 0x7f0d0031;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int navo_launcher_info = 0x7f100003;
        public static int navo_watchlist_info = 0x7f100004;
    }
}

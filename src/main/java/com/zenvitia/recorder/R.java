package com.zenvitia.recorder;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 2130968583;
        public static int ic_fg    = 2130968582;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }

    public static final class color {
        private color() {}
        public static int ic_bg = 2130837508;
    }
}

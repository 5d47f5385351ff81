package com.obtenor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {}
    }

    public static final class id {
        public static int connectionText = 2131230843;
        public static int ringButton = 2131231086;
        public static int statusText = 2131231145;
        public static int stopButton = 2131231147;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_ObteNor = 2131755559;

        private style() {}
    }
}

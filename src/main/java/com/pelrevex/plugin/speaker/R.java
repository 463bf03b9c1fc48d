package com.pelrevex.plugin.speaker;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bg_btn = 2131099736;
        public static final int bg_btn_back = 2131099737;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_back = 2131165236;
        public static final int btn_ignore_battery = 2131165237;
        public static final int btn_permission_run_background = 2131165241;
    }

    public static final class layout {
        private layout() {

        }

        public static final int activity_speaker_main = 2131296283;
    }

    public static final class mipmap {
        private mipmap() {

        }

        public static final int ic_back = 2131361792;
    }
}

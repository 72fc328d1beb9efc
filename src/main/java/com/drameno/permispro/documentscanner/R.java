package com.drameno.permispro.documentscanner;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int scanner_capture = 2131231004;
        public static int scanner_close = 2131231005;
        public static int scanner_flash = 2131231006;
        public static int scanner_shutter = 2131231007;

        private drawable() {
        }
    }
}

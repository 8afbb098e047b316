package com.quavatro.ingkee.logger;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131623965;

        private string() {
        }
    }
}

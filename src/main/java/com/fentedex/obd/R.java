package com.fentedex.obd;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_FenteDex = 2131690023;
        private style() {}
    }
}

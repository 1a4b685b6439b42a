package com.mj.ahttp;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f02010c;
    }

    public static final class string {
        /**
         * Resource id for R.string.app_name
         * 资源ID
         */
        public static final int app_name = 0x7f070010;
    }
}

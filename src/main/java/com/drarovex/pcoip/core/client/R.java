package com.drarovex.pcoip.core.client;

/**
 * Stripped down version of the <b>R</b> class generated automatically by the Android build.
 */
public final class R {

    public static final class style {
        public static final int AppBaseTheme = 0x7f0f0005;
        public static final int AppTheme = 0x7f0f0006;
    }

    public static final class string {
        public static final int action_settings = 0x7f0e0028;
        public static final int app_name = 0x7f0e002f;
        public static final int hello = 0x7f0e008a;
        public static final int hello_world = 0x7f0e008b;
        public static final int title_activity_test = 0x7f0e00df;
    }

    public static final class menu {
        public static final int test = 0x7f0c0005;
    }

    public static final class layout {
        public static final int activity_test = 0x7f0b0021;
    }

    public static final class id {
        public static final int action_settings = 0x7f090016;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f070082;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f06004b;
        public static final int activity_vertical_margin = 0x7f06004c;
    }
}

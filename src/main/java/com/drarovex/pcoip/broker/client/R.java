package com.drarovex.pcoip.broker.client;

public final class R
{
    public static final class style
    {
        public static final int AppBaseTheme = 0x7f0f0005;
        public static final int AppTheme = 0x7f0f0006;
    }
    public static final class string
    {
        public static final int action_settings = 0x7f0e0028;
        public static final int app_name = 0x7f0e002f;
        public static final int hello = 0x7f0e008a;
        public static final int hello_world = 0x7f0e008b;
        public static final int title_activity_blah = 0x7f0e00da;
        public static final int title_activity_main2 = 0x7f0e00db;
    }
    public static final class menu {
        public static final int blah = 0x7f0c0000;
        public static final int main = 0x7f0c0001;
        public static final int main2 = 0x7f0c0002;
    }
    public static final class layout
    {
        public static final int activity_blah = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int activity_main_2 = 0x7f0b001e;
    }
    public static final class id
    {
        public static final int action_settings = 0x7f090016;
        public static final int button1 = 0x7f090031;
        public static final int button2 = 0x7f090032;
        public static final int button3 = 0x7f090033;
        public static final int textView1 = 0x7f0900fd;
        public static final int textView2 = 0x7f0900fe;
    }
    public static final class drawable
    {
        public static final int ic_launcher = 0x7f070082;
    }
    public static final class dimen
    {
        public static final int activity_horizontal_margin = 0x7f06004b;
        public static final int activity_vertical_margin = 0x7f06004c;
    }
}

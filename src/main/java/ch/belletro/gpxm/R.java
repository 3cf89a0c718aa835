package ch.belletro.gpxm;

public final class R {
    public static final class drawable {
        public static final int border=0x7f020002;
        public static final int close=0x7f020010;
        public static final int ic_launcher=0x7f020014;
    }
    public static final class string {
        public static final int install=0x7f050000;
        public static final int no=0x7f050002;
        public static final int yes=0x7f050001;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}

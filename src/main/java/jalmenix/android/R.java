package jalmenix.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launcher_kitten = 0x7f04001b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class color {
        public static int launcher_kitten_background = 0x7f02000f;
        private color() {}
    }
}

package de.ValdeZo.VRSuiteCardboard.resources;

public final class R {

    public static final class drawable {
        public static final int notify_icon_big = 2131099766;
        public static final int notify_icon_small = 2131099767;

        private drawable() {
        }
    }

    private R() {
    }
}

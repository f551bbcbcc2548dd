package com.prirodor.thermometer;

public final class R {
    private R() {}

    public static final class id {
        public static int btnModeToggle = 2131230764;
        public static int imgModeIcon = 2131230778;
        public static int txtModeTitle = 2131230825;
        public static int txtModeHint = 2131230824;
        public static int centerGaugeLayout = 2131230767;
        public static int outerRing = 2131230795;
        public static int txtTemperature = 2131230828;
        public static int txtUnit = 2131230829;
        public static int txtStatusBadge = 2131230826;
        public static int txtSubInstruction = 2131230827;
        public static int progressScanning = 2131230796;
        public static int btnMeasure = 2131230763;
        public static int txtMeasureAction = 2131230823;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131361792;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {}
    }

    public static final class drawable {
        public static int bg_meter_ring = 2131099707;
        public static int bg_button_measure = 2131099706;
        public static int bg_tab_toggle = 2131099709;
        public static int bg_status_card = 2131099708;
        public static int ic_thermometer = 2131099720;
        public static int ic_wrist = 2131099721;
        public static int ic_forehead = 2131099718;
        public static int ic_launcher_thermometer = 2131099719;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }
}

package com.example.ibeaconsample;

/** Application-specific resources. */
public final class R {
    private R() {}

    public static final class anim {
        public static int no_animation = 2130772012;
        public static int slide_in_bottom = 2130772013;
        public static int slide_out_bottom = 2130772014;

        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035070;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165351;
        public static int ic_notification = 2131165360;
        public static int splash_icon = 2131165435;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_IBeaconSample = 2131755096;
        public static int ModalAnimation = 2131755325;
        public static int Theme_IBeaconSample = 2131755632;
        public static int Theme_IBeaconSample_Modal = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886086;

        private xml() {}
    }
}

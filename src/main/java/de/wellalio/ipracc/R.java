package de.wellalio.ipracc;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_stat = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
        public static int btn_battery = 0x7f040001;
        public static int btn_enroll = 0x7f040002;
        public static int btn_import = 0x7f040003;
        public static int btn_open_web = 0x7f040004;
        public static int btn_options = 0x7f040005;
        public static int hint_battery_ok = 0x7f040006;
        public static int hint_busy = 0x7f040007;
        public static int hint_cannot_start = 0x7f040008;
        public static int hint_code = 0x7f040009;
        public static int hint_fill_all = 0x7f04000a;
        public static int hint_fill_package = 0x7f04000b;
        public static int hint_need_ready = 0x7f04000c;
        public static int hint_no_listen = 0x7f04000d;
        public static int hint_notif_denied = 0x7f04000e;
        public static int hint_package = 0x7f04000f;
        public static int hint_port = 0x7f040010;
        public static int hint_server = 0x7f040011;
        public static int hint_setup_done = 0x7f040012;
        public static int notif_action_off = 0x7f040013;
        public static int notif_channel = 0x7f040014;
        public static int notif_connected = 0x7f040015;
        public static int notif_disconnected = 0x7f040016;
        public static int notif_starting = 0x7f040017;
        public static int notif_title = 0x7f040018;
        public static int opt_autostart = 0x7f040019;
        public static int opt_wakelock = 0x7f04001a;
        public static int ready_switch = 0x7f04001b;
        public static int sas_caption = 0x7f04001c;
        public static int setup_code = 0x7f04001d;
        public static int setup_label = 0x7f04001e;
        public static int setup_package = 0x7f04001f;
        public static int status_connected = 0x7f040020;
        public static int status_connecting = 0x7f040021;
        public static int status_failed = 0x7f040022;
        public static int status_not_set_up = 0x7f040023;
        public static int status_off = 0x7f040024;
        public static int status_starting = 0x7f040025;
        public static int web_placeholder = 0x7f040026;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f050000;
    }
}

package br.com.belmezo.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f05001d;
        public static int blue = 0x7f050022;
        public static int field_stroke = 0x7f05005d;
        public static int header = 0x7f050060;
        public static int ink = 0x7f050063;
        public static int muted = 0x7f0502f2;
        public static int online = 0x7f0502f5;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 0x7f07007a;
        public static int bg_card = 0x7f07007b;
        public static int circle_close = 0x7f070084;
        public static int circle_pale = 0x7f070085;
        public static int hero_background = 0x7f07008b;
        public static int ic_app_icon = 0x7f07008c;
        public static int ic_arrow_circle = 0x7f07008e;
        public static int ic_building = 0x7f07008f;
        public static int ic_close = 0x7f070098;
        public static int ic_edit = 0x7f070099;
        public static int ic_info = 0x7f07009a;
        public static int ic_lock = 0x7f07009c;
        public static int ic_mail = 0x7f0700a0;
        public static int ic_monitor = 0x7f0700a1;
        public static int ic_more = 0x7f0700a2;
        public static int ic_plus = 0x7f0700a7;
        public static int ic_search = 0x7f0700a8;

        private drawable() {}
    }

    public static final class id {
        public static int card_connect = 0x7f08005a;
        public static int card_details = 0x7f08005b;
        public static int card_edit = 0x7f08005c;
        public static int card_menu = 0x7f08005d;
        public static int card_more = 0x7f08005e;
        public static int client_filter = 0x7f08006b;
        public static int connect_by_id = 0x7f080072;
        public static int device_client = 0x7f080089;
        public static int device_id = 0x7f08008a;
        public static int device_name = 0x7f08008b;
        public static int device_status = 0x7f08008c;
        public static int device_title = 0x7f08008d;
        public static int devices = 0x7f08008e;
        public static int devices_content = 0x7f08008f;
        public static int devices_progress = 0x7f080090;
        public static int email = 0x7f0800a6;
        public static int empty = 0x7f0800a8;
        public static int login = 0x7f0800e7;
        public static int login_content = 0x7f0800e8;
        public static int login_error = 0x7f0800e9;
        public static int login_heading = 0x7f0800ea;
        public static int login_progress = 0x7f0800eb;
        public static int logout = 0x7f0800ec;
        public static int main_root = 0x7f0800ee;
        public static int password = 0x7f08014f;
        public static int remember = 0x7f08015f;
        public static int retry = 0x7f080161;
        public static int search = 0x7f080173;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int item_device = 0x7f0b002f;

        private layout() {}
    }

    public static final class style {
        public static int Field = 0x7f0f0122;
        public static int LimeButton = 0x7f0f0123;
        public static int Theme_Technician = 0x7f0f0276;

        private style() {}
    }
}

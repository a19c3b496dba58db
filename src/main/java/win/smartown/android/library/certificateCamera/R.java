package win.smartown.android.library.certificateCamera;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int preview_mock = 2131820715;

        private color() {
        }
    }

    public static final class id {
        public static final int camera_close = 2131886420;

        public static final int camera_crop = 2131886418;
        public static final int camera_crop_container = 2131886417;
        public static final int camera_flash = 2131886422;
        public static final int camera_option = 2131886419;
        public static final int camera_result = 2131886423;
        public static final int camera_result_cancel = 2131886424;
        public static final int camera_result_ok = 2131886425;
        public static final int camera_surface = 2131886416;
        public static final int camera_take = 2131886421;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_camera_cert = 2130968609;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int camera_close = 2130903041;

        public static final int camera_company = 2130903042;
        public static final int camera_company_landscape = 2130903043;
        public static final int camera_flash_off = 2130903044;
        public static final int camera_flash_on = 2130903045;
        public static final int camera_idcard_back = 2130903046;
        public static final int camera_idcard_front = 2130903047;
        public static final int camera_result_cancel = 2130903048;
        public static final int camera_result_ok = 2130903049;
        public static final int camera_take = 2130903050;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int touch_to_focus = 2131362198;

        private string() {
        }
    }

    public static final class style {
        public static final int CertStyle = 2131493199;

        private style() {
        }
    }
}

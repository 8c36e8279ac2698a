package fi.teltano;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689504;
        public static int default_web_client_id = 2131689536;
        public static int gcm_defaultSenderId = 2131689546;
        public static int google_api_key = 2131689550;
        public static int google_app_id = 2131689551;
        public static int google_crash_reporting_api_key = 2131689552;
        public static int google_storage_bucket = 2131689553;
        public static int project_id = 2131689631;
    }

    public static final class xml {
        private xml() {}

        public static int jaetut_tiedostot = 2131886081;
    }
}

package ch.hamilton.arcair2;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background=2131099691;
        public static int cdv_splashscreen_icon_background=2131099692;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_next_item=2131230831;
        public static int ic_action_previous_item=2131230832;
        public static int ic_action_remove=2131230833;
        public static int ic_cdv_splashscreen=2131230840;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=2131623936;
    }

    public static final class string {
        private string() {}

        public static int activity_name=2131755035;
        public static int app_name=2131755037;
        public static int launcher_name=2131755101;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen=2131820803;
    }

    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths=2131951616;
        public static int config=2131951618;
    }
}

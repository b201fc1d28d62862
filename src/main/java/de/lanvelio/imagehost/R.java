package de.lanvelio.imagehost;

public final class R {
    private R() {}

    public static final class attr {
        public static int colorResultBackground = 2130903317;
        public static int colorResultText = 2130903318;
        public static int colorStatusError = 2130903324;
        public static int colorStatusSuccess = 2130903325;

        private attr() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int brand_blue = 2131034146;
        public static int brand_blue_dark = 2131034147;
        public static int brand_blue_darker = 2131034148;
        public static int brand_blue_light = 2131034149;
        public static int dark_background = 2131034162;
        public static int dark_surface = 2131034163;
        /**
         Fehler
         */
        public static int error_red = 2131034208;
        public static int ic_launcher_background = 2131034213;
        /**
         Erfolg
         */
        public static int success_green = 2131034853;
        public static int white = 2131034862;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165322;
        public static int ic_launcher_background = 2131165323;

        private drawable() {}
    }

    public static final class id {
        public static int action_settings = 2131230787;
        public static int btn_select_file = 2131230819;
        public static int btn_share = 2131230820;
        public static int btn_upload = 2131230821;
        public static int info = 2131230945;
        public static int iv_preview = 2131230950;
        public static int pb_upload = 2131231056;
        public static int preview_container = 2131231063;
        public static int progress_layout = 2131231066;
        public static int result_layout = 2131231070;
        public static int tv_file_name = 2131231199;
        public static int tv_header_subtitle = 2131231200;
        public static int tv_header_title = 2131231201;
        public static int tv_percent = 2131231202;
        public static int tv_result_url = 2131231203;
        public static int tv_version_footer = 2131231204;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_preferences = 2131427357;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 2131558400;
        public static int menu_preferences = 2131558401;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int action_settings = 2131755035;
        public static int app_name = 2131755037;
        public static int btn_select_change = 2131755045;
        public static int btn_select_initial = 2131755046;
        public static int btn_select_next = 2131755047;
        public static int btn_upload = 2131755048;
        public static int content_desc_share = 2131755053;
        public static int file_error = 2131755059;
        public static int header_subtitle_long = 2131755060;
        public static int header_title = 2131755061;
        /**
         Fehler
         */
        public static int parse_error = 2131755164;
        public static int share_chooser_title = 2131755174;
        public static int title_activity_preferences = 2131755178;
        /**
         Fehler
         */
        public static int upload_error = 2131755179;
        /**
         Erfolg
         */
        public static int upload_success = 2131755180;
        public static int version_info = 2131755181;
        public static int version_prefix = 2131755182;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int Theme_ImageHost = 2131821087;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int preferences = 2131951617;

        private xml() {}
    }
}

package com.selvenia.melkfori;

public final class R {
    private R() {
    }

    public final static class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int gradient_end = 2131034220;
        public static int gradient_start = 2131034221;
        public static int ic_launcher_background = 2131034224;
        public static int white = 2131034873;

        private color() {
        }
    }

    public final static class drawable {
        public static int bg_sheet_handle = 2131165306;
        public static int bg_update_button = 2131165307;
        public static int bg_update_header = 2131165308;
        public static int bg_update_sheet = 2131165309;
        public static int bg_version_chip = 2131165310;
        public static int button_outline_white = 2131165319;
        public static int button_white_rounded = 2131165320;
        public static int ic_launcher_background = 2131165357;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_no_internet = 2131165366;
        public static int ic_notification_bell = 2131165367;
        public static int ic_update_download = 2131165369;
        public static int logo = 2131165370;
        public static int notif_buyer_1 = 2131165431;
        public static int notif_home_2 = 2131165432;
        public static int notif_home_3 = 2131165433;
        public static int rounded_white_background = 2131165447;
        public static int sad = 2131165448;
        public static int splash_background = 2131165449;
        public static int splash_gradient = 2131165450;
        public static int update = 2131165454;

        private drawable() {
        }
    }

    public final static class font {
        public static int estedad_bold = 2131230720;

        private font() {
        }
    }

    public final static class id {
        public static int btn_allow = 2131296356;
        public static int btn_decline = 2131296357;
        public static int btn_remind = 2131296358;
        public static int btn_update_later = 2131296359;
        public static int btn_update_now = 2131296360;
        public static int content_panel = 2131296390;
        public static int imageView = 2131296486;
        public static int img_bell = 2131296487;
        public static int img_update_mascot = 2131296488;
        public static int noInternetImage = 2131296580;
        public static int noInternetLayout = 2131296581;
        public static int progressBar = 2131296625;
        public static int rootFrame = 2131296637;
        public static int root_frame = 2131296638;
        public static int sheet_root = 2131296666;
        public static int toolbar = 2131296738;
        public static int tv_message = 2131296750;
        public static int tv_title = 2131296751;
        public static int tv_update_message = 2131296752;
        public static int tv_update_title = 2131296753;
        public static int tv_update_version = 2131296754;
        public static int webView = 2131296769;
        public static int webViewModal = 2131296770;
        public static int webViewPush = 2131296771;

        private id() {
        }
    }

    public final static class layout {
        public static int activity_main = 2131492892;
        public static int activity_open_modal = 2131492893;
        public static int activity_push = 2131492894;
        public static int activity_splash = 2131492895;
        public static int dialog_notification_permission = 2131492912;
        public static int sheet_app_update = 2131492975;

        private layout() {
        }
    }

    public final static class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public final static class raw {
        public static int splash_animation = 2131755009;

        private raw() {
        }
    }

    public final static class string {
        public static int app_name = 2131820572;
        public static int bazar_not_found = 2131820574;
        public static int update_btn_later = 2131820731;
        public static int update_btn_now = 2131820732;
        public static int update_default_title = 2131820733;
        public static int update_icon_desc = 2131820734;

        private string() {
        }
    }

    public final static class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_Translucent = 2131886093;
        public static int Base_Theme_Melkfori = 2131886203;
        public static int DialogFullScreen = 2131886374;
        public static int Theme_Melkfori = 2131886710;
        public static int Theme_Splash = 2131886711;

        private style() {
        }
    }

    public final static class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}

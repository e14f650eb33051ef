package me.brasanor.courier;

public final class R {
    public static final class attr {
        public static final int circleCrop = 0x7f04006f;
        public static final int imageAspectRatio = 0x7f04010d;
        public static final int imageAspectRatioAdjust = 0x7f04010e;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f08005e;
    }
    public static final class id {
        public static final int adjust_height = 0x7f09001d;
        public static final int adjust_width = 0x7f09001e;
        public static final int none = 0x7f0900e7;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f0a0007;
    }
    public static final class string {
        public static final int app_name = 0x7f0f0022;
        public static final int common_google_play_services_enable_button = 0x7f0f0038;
        public static final int common_google_play_services_enable_text = 0x7f0f0039;
        public static final int common_google_play_services_enable_title = 0x7f0f003a;
        public static final int common_google_play_services_install_button = 0x7f0f003b;
        public static final int common_google_play_services_install_title = 0x7f0f003d;
        public static final int common_google_play_services_notification_ticker = 0x7f0f003e;
        public static final int common_google_play_services_unknown_issue = 0x7f0f003f;
        public static final int common_google_play_services_unsupported_text = 0x7f0f0040;
        public static final int common_google_play_services_update_button = 0x7f0f0041;
        public static final int common_google_play_services_update_text = 0x7f0f0042;
        public static final int common_google_play_services_update_title = 0x7f0f0043;
        public static final int common_google_play_services_updating_text = 0x7f0f0044;
        public static final int common_open_on_phone = 0x7f0f0046;
        public static final int common_signin_button_text = 0x7f0f0047;
        public static final int common_signin_button_text_long = 0x7f0f0048;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f04006f, 0x7f04010d, 0x7f04010e
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}

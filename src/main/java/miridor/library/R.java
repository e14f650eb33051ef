package miridor.library;

public final class R {

    public static final class attr {
        public static final int circleCrop = 2130968687;
        public static final int imageAspectRatio = 2130968845;
        public static final int imageAspectRatioAdjust = 2130968846;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230814;
    }

    public static final class id {
        public static final int adjust_height = 2131296285;
        public static final int adjust_width = 2131296286;
        public static final int none = 2131296487;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361799;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131689528;
        public static final int common_google_play_services_enable_text = 2131689529;
        public static final int common_google_play_services_enable_title = 2131689530;
        public static final int common_google_play_services_install_button = 2131689531;
        public static final int common_google_play_services_install_title = 2131689533;
        public static final int common_google_play_services_notification_ticker = 2131689534;
        public static final int common_google_play_services_unknown_issue = 2131689535;
        public static final int common_google_play_services_unsupported_text = 2131689536;
        public static final int common_google_play_services_update_button = 2131689537;
        public static final int common_google_play_services_update_text = 2131689538;
        public static final int common_google_play_services_update_title = 2131689539;
        public static final int common_google_play_services_updating_text = 2131689540;
        public static final int common_open_on_phone = 2131689542;
        public static final int common_signin_button_text = 2131689543;
        public static final int common_signin_button_text_long = 2131689544;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
    }
}

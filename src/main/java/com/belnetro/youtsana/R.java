package com.belnetro.youtsana;

/**
 * Maps the app's resources (layouts, drawables, strings, IDs, etc.)
 * to integer constants that the app and Android system can use
 * to reference those resources.
 */
public final class R {

    // Private constructor prevents instantiation
    private R() { }

    /**
     * R.color contains IDs for color resources.
     * These can be used in layouts, themes, or programmatically.
     */
    public static final class color {
        public static int black                  = 2131099681;
        public static int ic_launcher_background = 2131099751;
        public static int purple_200             = 2131100603;
        public static int purple_500             = 2131100604;
        public static int purple_700             = 2131100605;
        public static int teal_200               = 2131100618;
        public static int teal_700               = 2131100619;
        public static int white                  = 2131100622;

        private color() { }
    }

    /**
     * R.drawable contains IDs for drawable resources
     * (images, vector drawables, shapes, selectors, etc.).
     */
    public static final class drawable {
        public static int app_icon              = 2131230839;
        public static int bg_edittext           = 2131230842;
        public static int bg_input_container    = 2131230843;
        public static int bg_logo_yout          = 2131230844;
        public static int bg_splash_screen      = 2131230845;
        public static int dev_dphoto            = 2131230859;
        public static int dev_photo             = 2131230860;
        public static int ic_developer_avatar   = 2131230951;
        public static int ic_launcher_background = 2131230955;
        public static int ic_launcher_foreground = 2131230956;
        public static int ic_splash_logo        = 2131230966;
        public static int tab_selector          = 2131231175;

        private drawable() { }
    }

    /**
     * R.id contains IDs for views and elements
     * that were assigned `android:id` in the XML layouts.
     * These can be accessed in Kotlin/Java code.
     */
    public static final class id {
        public static int btnClearPlaylist        = 2131361898;
        public static int btnCloseCard            = 2131361899;
        public static int btnFetch                = 2131361900;
        public static int btnPaste                = 2131361901;
        public static int cardBannerAd            = 2131361907;
        public static int cardVideoInfo           = 2131361908;
        public static int etUrl                   = 2131361991;
        public static int itemChannel             = 2131362098;
        public static int itemDuration            = 2131362099;
        public static int itemThumbnail           = 2131362100;
        public static int itemTitle               = 2131362101;
        public static int itemViews               = 2131362102;
        public static int ivBannerAd              = 2131362104;
        public static int ivDevPhoto              = 2131362105;
        public static int ivThumb                 = 2131362106;
        public static int ivThumbnail             = 2131362107;
        public static int layoutDeveloperTab      = 2131362112;
        public static int layoutDownloader        = 2131362113;
        public static int layoutPlayerTab         = 2131362114;
        public static int layoutStreams           = 2131362115;
        public static int playerControlView       = 2131362249;
        public static int playerViewMain          = 2131362250;
        public static int progressBar             = 2131362255;
        public static int rvPlaylist              = 2131362271;
        public static int rvSearchResults         = 2131362272;
        public static int tabLayout               = 2131362338;
        public static int tvAnnouncement          = 2131362392;
        public static int tvAuthor                = 2131362393;
        public static int tvPlatformHint          = 2131362394;
        public static int tvSectionHeader         = 2131362395;
        public static int tvTitle                 = 2131362396;
        public static int tvVideoMeta             = 2131362397;
        public static int tvVideoTitle            = 2131362398;
        public static int urlInputLayout          = 2131362403;

        private id() { }
    }

    /**
     * R.layout contains IDs for layout XML files.
     * These are used to inflate views.
     */
    public static final class layout {
        public static int activity_main      = 2131558428;
        public static int item_playlist      = 2131558457;
        public static int item_video_search  = 2131558458;

        private layout() { }
    }

    /**
     * R.mipmap contains IDs for launcher icons.
     */
    public static final class mipmap {
        public static int ic_launcher        = 2131689472;
        public static int ic_launcher_round  = 2131689473;

        private mipmap() { }
    }

    /**
     * R.string contains IDs for string resources.
     */
    public static final class string {
        public static int app_name           = 2131820572;

        private string() { }
    }

    /**
     * R.style contains IDs for app themes or styles.
     */
    public static final class style {
        public static int Theme_YouTSana         = 2131886965;
        public static int Theme_YouTSana_Splash   = 2131886966;

        private style() { }
    }

    /**
     * R.xml contains references to XML resources like backup or data extraction rules.
     */
    public static final class xml {
        public static int backup_rules             = 2132017152;
        public static int data_extraction_rules    = 2132017153;

        private xml() { }
    }
}

package com.drameno.permispro.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int assets_branding_permisproicon = 2131230839;
        public static int assets_branding_permisprologo = 2131230840;
        public static int ic_launcher_background = 2131230896;
        public static int node_modules_exporouter_assets_arrow_down = 2131230971;
        public static int node_modules_exporouter_assets_arrow_right = 2131230972;
        public static int node_modules_exporouter_assets_checkmark = 2131230973;
        public static int node_modules_exporouter_assets_error = 2131230974;
        public static int node_modules_exporouter_assets_file = 2131230975;
        public static int node_modules_exporouter_assets_forward = 2131230976;
        public static int node_modules_exporouter_assets_pkg = 2131230977;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230978;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230979;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230980;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230981;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230982;
        public static int node_modules_exporouter_assets_sitemap = 2131230983;
        public static int node_modules_exporouter_assets_unmatched = 2131230984;
        public static int rn_edit_text_material = 2131231002;
        public static int splashscreen_logo = 2131231008;

        private drawable() {
        }
    }

    public static final class color {
        public static int colorPrimary = 2131099698;
        public static int iconBackground = 2131099763;
        public static int notification_icon_color = 2131100591;
        public static int splashscreen_background = 2131100606;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886113;
        public static int expo_runtime_version = 2131886200;
        public static int expo_splash_screen_resize_mode = 2131886201;
        public static int gcm_defaultSenderId = 2131886218;
        public static int google_api_key = 2131886222;
        public static int google_app_id = 2131886223;
        public static int google_crash_reporting_api_key = 2131886224;
        public static int google_storage_bucket = 2131886225;
        public static int project_id = 2131886432;
        public static int react_native_dev_server_ip = 2131886436;

        private string() {
        }
    }

    public static final class raw {
        public static int keep = 2131820545;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820546;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820547;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820548;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820549;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820550;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820551;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820552;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820553;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820554;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820555;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820556;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820557;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820558;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820559;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820560;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820561;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820562;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820563;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820564;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820565;
        public static int node_modules_expogooglefonts_notokufiarabic_400regular_notokufiarabic_400regular = 2131820566;
        public static int node_modules_expogooglefonts_notokufiarabic_500medium_notokufiarabic_500medium = 2131820567;
        public static int node_modules_expogooglefonts_notokufiarabic_600semibold_notokufiarabic_600semibold = 2131820568;
        public static int node_modules_expogooglefonts_notokufiarabic_700bold_notokufiarabic_700bold = 2131820569;
        public static int node_modules_expogooglefonts_plusjakartasans_400regular_plusjakartasans_400regular = 2131820570;
        public static int node_modules_expogooglefonts_plusjakartasans_500medium_plusjakartasans_500medium = 2131820571;
        public static int node_modules_expogooglefonts_plusjakartasans_600semibold_plusjakartasans_600semibold = 2131820572;
        public static int node_modules_expogooglefonts_plusjakartasans_700bold_plusjakartasans_700bold = 2131820573;
        public static int node_modules_expogooglefonts_plusjakartasans_800extrabold_plusjakartasans_800extrabold = 2131820574;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int Theme_App_SplashScreen = 2131952229;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 2132082691;

        private xml() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131361864;

        private integer() {
        }
    }
}

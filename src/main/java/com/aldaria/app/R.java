package com.aldaria.app;

/**
 * Resource ID constants, one nested class per resource type.
 */
public final class R {
    /**
     * View ID constants used to look up views. Each value must equal the ID assigned to that view in
     * the layouts, so change these only together with the resources.
     */
    public abstract static class id {
        public static int captchaClose = 2131296322;
        public static int captchaHint = 2131296323;
        public static int captchaLayer = 2131296324;
        public static int captchaReload = 2131296325;
        public static int captchaWebView = 2131296326;
        public static int dlBar = 2131296340;
        public static int dlClose = 2131296341;
        public static int dlDownBar = 2131296342;
        public static int dlDownBg = 2131296343;
        public static int dlDownCard = 2131296344;
        public static int dlDownName = 2131296345;
        public static int dlDownPct = 2131296346;
        public static int dlDownSize = 2131296347;
        public static int dlExitGo = 2131296348;
        public static int dlExitNo = 2131296349;
        public static int dlLayer = 2131296350;
        public static int dlTitle = 2131296351;
        public static int dlWebView = 2131296352;
        public static int loadingLayer = 2131296374;
        public static int permAgree = 2131296387;
        public static int permLater = 2131296388;
        public static int privacyLayer = 2131296389;
        public static int progressBar = 2131296390;
        public static int pvAgree = 2131296393;
        public static int pvDecline = 2131296394;
        public static int pvSections = 2131296395;
        public static int statusText = 2131296425;
        public static int swipeRefresh = 2131296428;
        public static int updBody = 2131296456;
        public static int updHint = 2131296457;
        public static int updLater = 2131296458;
        public static int updNotes = 2131296459;
        public static int updOk = 2131296460;
        public static int updTitle = 2131296461;
        public static int updVer = 2131296462;
        public static int updWhat = 2131296463;
        public static int webView = 2131296470;
    }

    /**
     * Layout ID constants whose values must match the compiled resource table.
     */
    public abstract static class layout {
        public static int activity_main = 2131492892;
        public static int dialog_app_update = 2131492894;
        public static int dialog_dl_exit = 2131492895;
        public static int dialog_pkg_perm = 2131492896;
    }

    /**
     * Resource ID constants whose values must match the compiled resource table.
     */
    public abstract static class array {
        public static int privacy_sections = 2130903040;
    }

    /**
     * Resource ID constants whose values must match the compiled resource table.
     */
    public abstract static class drawable {
        public static int bg_dialog_card = 2131230801;
    }

    /**
     * Launcher icon ID, also used as the notification small icon.
     */
    public abstract static class mipmap {
        public static int ic_launcher = 2131558400;
    }

    /**
     * Style ID constants whose values must match the compiled resource table.
     */
    public abstract static class style {
        public static int DialogCard = 2131689633;
    }
}

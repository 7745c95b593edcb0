package com.telmeria.telmeria;

public final class R {
    private R() {
    }

    public static final class mipmap {
        /**
         * <p>Resource ID: 2131558400
         *
         * <p>Type: mipmap
         */
        public static int ic_launcher = 2131558400;
        /**
         * <p>Resource ID: 2131558401
         *
         * <p>Type: mipmap
         */
        public static int ic_launcher_foreground = 2131558401;
        /**
         * <p>Resource ID: 2131558402
         *
         * <p>Type: mipmap
         */
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class layout {
        /**
         * <p>Resource ID: 2131427356
         *
         * <p>Type: layout
         */
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        /**
         * <p>Resource ID: 2131689500
         *
         * <p>Type: string
         */
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class drawable {
        /**
         * <p>Resource ID: 2131165329
         *
         * <p>Type: drawable
         */
        public static int ic_launcher_background = 2131165329;
        /**
         * <p>Resource ID: 2131165330
         *
         * <p>Type: drawable
         */
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        /**
         * <p>Resource ID: 2131230942
         *
         * <p>Type: id
         */
        public static int imgLogo = 2131230942;

        /**
         * <p>Resource ID: 2131230900
         *
         * <p>Type: id
         */
        public static int errorLayout = 2131230900;

        /**
         * <p>Resource ID: 2131230818
         *
         * <p>Type: id
         */
        public static int btnRetry = 2131230818;

        /**
         * <p>Resource ID: 2131231214
         *
         * <p>Type: id
         */
        public static int webView = 2131231214;

        private id() {
        }
    }

    public static final class color {
        /**
         * <p>Resource ID: 2131034145
         *
         * <p>Type: color
         */
        public static int black = 2131034145;

        /**
         * <p>Resource ID: 2131034208
         *
         * <p>Type: color
         */
        public static int ic_launcher_background = 2131034208;

        /**
         * <p>Resource ID: 2131034857
         *
         * <p>Type: color
         */
        public static int white = 2131034857;

        private color() {
        }
    }

    public static final class xml {
        /**
         * <p>Resource ID: 2131886080
         *
         * <p>Type: xml
         */
        public static int backup_rules = 2131886080;

        /**
         * <p>Resource ID: 2131886081
         *
         * <p>Type: xml
         */
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    public static final class style {
        /**
         * <p>Resource ID: 2131755128
         *
         * <p>Type: style
         */
        public static int Base_Theme_TelmeRia = 2131755128;

        /**
         * <p>Resource ID: 2131755634
         *
         * <p>Type: style
         */
        public static int Theme_TelmeRia = 2131755634;

        private style() {
        }
    }
}

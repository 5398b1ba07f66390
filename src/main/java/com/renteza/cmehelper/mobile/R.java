package com.renteza.cmehelper.mobile;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int update_file_paths = 2131492866;

        private xml() {
        }
    }
}

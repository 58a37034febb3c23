package com.ixrobex.htxdrcsh;

public final class R {
    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }
    
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    
    public static final class id {
        public static final int btn_clean = 0x7f030000;
        public static final int btn_export = 0x7f030001;
        public static final int btn_import = 0x7f030002;
        public static final int btn_launch = 0x7f030003;
    }
    
    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int menu = 0x7f040001;
    }
    
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    
    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
    
    public static final class xml {
        public static final int file_paths = 0x7f070000;
    }
}

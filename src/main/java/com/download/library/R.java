package com.download.library;

public final class R {
    private R() {
    }

    public final static class string {
        private string() {
        }

        public static final int download_file_download          = 2131362075;
        public static final int download_coming_soon_download   = 2131362071;
        public static final int download_click_open             = 2131362070;
        public static final int download_download_fail          = 2131362074;

        public static final int download_current_downloaded_length = 2131362072;
        public static final int download_current_downloading_progress   = 2131362073;
        public static final int download_paused = 2131362076;
        public static final int download_tips = 2131362077;
        public static final int download_trickter = 2131362078;


    }

    public final static class xml {
        private xml() {
        }

        public static final int download_files_public           = 2131230721;
    }

}

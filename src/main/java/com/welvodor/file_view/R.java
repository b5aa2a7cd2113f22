package com.welvodor.file_view;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int provider_view_paths = 2131951622;

        private xml() {
        }
    }
}

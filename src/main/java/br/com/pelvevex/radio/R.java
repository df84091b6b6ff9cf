package br.com.pelvevex.radio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_radio = 2130968576;
        public static int nostalgia_logo = 2130968653;

        private drawable() {}
    }

    public static final class string {
        public static int browser_unavailable = 2131230720;
        public static int continue_listening = 2131230721;
        public static int exit_button = 2131230740;
        public static int exit_message = 2131230741;
        public static int exit_title = 2131230742;
        public static int support_button = 2131230759;

        private string() {}
    }
}

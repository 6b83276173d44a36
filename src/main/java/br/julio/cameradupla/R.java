package br.julio.cameradupla;

/**
 * Classe de recursos, no mesmo formato que o aapt gera.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    /**
     * Caminhos que a FileProvider pode expor como endereço content://,
     * para outro app conseguir ler os vídeos da pasta privada do app.
     */
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int Tema = 2131361792;
    }
}

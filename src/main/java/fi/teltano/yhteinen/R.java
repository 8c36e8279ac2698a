package fi.teltano.yhteinen;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int metsa = 2131099730;
        public static int oranssi = 2131099733;
        public static int tumma = 2131099756;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_tutka = 2131230846;
        public static int ic_tutka = 2131230847;
    }

    public static final class style {
        private style() {}

        public static int Theme_Seuranta = 2131755279;
        public static int Theme_Seuranta_Tumma = 2131755280;
    }

    public static final class xml {
        private xml() {}

        public static int ei_varmuuskopiota = 2131886080;
    }
}

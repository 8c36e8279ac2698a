package fi.teltano

/** Karttapohjan tyyppi ja sen otsikko. */
enum class Karttatyyppi(val otsikko: String) {
    /**
     * Declaration order fixes ordinal and values() order; reordering changes both.
     */
    MAASTO("Maastokartta"), ORTO("Ilmakuva"), HARRASTE("Harrastekartta"), TAUSTA("Taustakartta"),
}

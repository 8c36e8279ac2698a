package fi.teltano

/** Ajaa lukijan ja palauttaa sen tuloksen; false, jos se heitti poikkeuksen. */
internal fun tallennaKuvaOnnistui(lue: () -> Boolean): Boolean =
    try {
        lue()
    } catch (_: Throwable) {
        false
    }

package fi.teltano.yhteinen

import java.io.File

/**
 * Esimerkki yhteisen moduulin kutsuista, joita sovellus ei itse tee:
 * pariliitoksen koodi tekstiksi ja takaisin sekä lähetysjono, joka säilyy uudelleenavauksen yli.
 */
fun main() {
    val koodi = PairingCode("https://gps.example", PairingCode.newDeviceId(), "Rekku & Musti")
    val teksti = koodi.toText()
    println(teksti)
    println(PairingCode.parse(teksti) == koodi)

    val tiedosto = File.createTempFile("jono", ".txt")
    PositionQueue(tiedosto, maxSize = 2).apply {
        add(Fix(1_700_000_000_000, 60.17, 24.94, 1.5f, 90f, 12.0, 5f, 80))
        add(Fix(1_700_000_010_000, 60.18, 24.95, null, null, null, 8f, null))
        add(Fix(1_700_000_020_000, 60.19, 24.96, 2f, 180f, 15.0, 4f, 79))
    }
    val avattu = PositionQueue(tiedosto, maxSize = 2)
    println("${avattu.size()} fixiä: " + avattu.peek(10).joinToString(" | ") { it.toLine() })
    tiedosto.delete()
}

/*
 * Writes bytes to a name-date .gpx file under the cache folder jaljet, overwriting any same-named
 * file.
 */
package fi.teltano

import android.content.Context

import java.io.File

/** Tallentaa jäljen GPX-tiedostona välimuistin kansioon ja palauttaa tiedoston. */
internal fun tallennaJalkitiedosto(
    context: Context,
    nimi: String,
    pvm: String,
    data: ByteArray,
): File {
    // Creates the folder if absent.
    val kansio = File(context.cacheDir, "jaljet").apply { mkdirs() }
    val tiedosto = kansio.resolve("$nimi-$pvm.gpx")
    tiedosto.writeBytes(data)
    return tiedosto
}

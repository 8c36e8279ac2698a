package fi.teltano

/** Kamerat, joilla ei ole paikkaa, ensin; paikalliset niiden jälkeen. */
internal class PaikkaVertailija(private val paikat: Map<Int, *>) : Comparator<KamerapostiApi.Kamera> {
    /**
     * false sorts before true, so cameras without a key in paikat come first.
     */
    override fun compare(a: KamerapostiApi.Kamera, b: KamerapostiApi.Kamera): Int =
        paikat.containsKey(a.id).compareTo(paikat.containsKey(b.id))
}

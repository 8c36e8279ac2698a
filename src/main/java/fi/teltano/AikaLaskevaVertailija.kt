package fi.teltano

/** Uusin ensin — ajan mukaan laskevasti. */
internal class AikaLaskevaVertailija : Comparator<OfflineKartat.Alue> {
    /**
     * Comparing b to a reverses the order, so newer times sort first.
     */
    override fun compare(a: OfflineKartat.Alue, b: OfflineKartat.Alue): Int = b.aika.compareTo(a.aika)
}

/*
 * Plain unit tests for area rules: a Piirto drawing grows tap by tap until it is complete, its WKT
 * text parses back through Wkt.parse, Wkt.reuna turns shapes into closed outlines, and the radius
 * slider maps to metres and back.
 */
package fi.teltano

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlueSaannotTest {
    private val a = Piste(61.5, 23.75)
    private val b = Piste(61.51, 23.76)
    private val c = Piste(61.49, 23.77)

    @Test
    fun drawnShapesAreReadyOnlyWhenCompleteAndTheirTextParsesBack() {
        // Two taps leave the polygon unfinished; the third completes it, and the parsed ring
        // repeats the first point at the end.
        val kaksi = Piirto().napautus(a).napautus(b)
        assertFalse(kaksi.valmis)
        val kolme = kaksi.napautus(c)
        assertTrue(kolme.valmis)
        assertEquals(AlueMuoto.Monikulmio(listOf(a, b, c, a)), Wkt.parse(kolme.wkt()))
        assertNull(Wkt.parse("POLYGON ((61.5 23.75, 61.51 23.76))"))

        // The circle needs a tapped centre; the later tap, a, becomes the centre, and the radius
        // 432.4 parses back as 432.0.
        val ympyra = Piirto(muoto = PiirtoMuoto.YMPYRA, sade = 432.4)
        assertFalse(ympyra.valmis)
        val keskella = ympyra.napautus(c).napautus(a)
        assertTrue(keskella.valmis)
        assertEquals(AlueMuoto.Ympyra(a, 432.0), Wkt.parse(keskella.wkt()))
        assertNull(Wkt.parse("CIRCLE (61.5 23.75, -5)"))
    }

    @Test
    fun outlinesCloseTheRingAndACircleLiesAtItsRadius() {
        assertEquals(listOf(a, b, c, a), Wkt.reuna(AlueMuoto.Monikulmio(listOf(a, b, c))))
        val reuna = Wkt.reuna(AlueMuoto.Ympyra(a, 1000.0))
        // 64 steps plus the repeated first point give 65, each within 0.5 m of the 1000 m radius.
        assertEquals(65, reuna.size)
        assertEquals(reuna.first(), reuna.last())
        reuna.forEach { assertEquals(1000.0, Muotoilu.metrit(a.lat, a.lon, it.lat, it.lon), 0.5) }
        assertTrue(reuna[16].lon > a.lon && reuna[32].lat < a.lat) // itään ja etelään myötäpäivään
    }

    @Test
    fun radiusSliderSpans25To5000InRoundStepsAndClampsBack() {
        // Slider 0 gives 25 m, 0.5 gives 355 m, 0.75 gives 1350 m and 1 gives 5000 m.
        assertEquals(listOf(25.0, 355.0, 1350.0, 5000.0), listOf(0f, 0.5f, 0.75f, 1f).map { sadeLiukuarvosta(it) })
        assertEquals(listOf(0f, 0f, 1f, 1f), listOf(10.0, 25.0, 5000.0, 9000.0).map { liukuarvoSateesta(it) })
        // Rounding to 355 m moves the round trip only slightly off 0.5.
        assertEquals(0.5f, liukuarvoSateesta(sadeLiukuarvosta(0.5f)), 0.002f)
    }
}

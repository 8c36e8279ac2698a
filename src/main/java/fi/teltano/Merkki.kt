/*
 * Draws the map's marker bitmaps on an Android Canvas. Each public function creates a new
 * ARGB_8888 bitmap, sizes it in density-scaled units, paints layers from back to front and returns
 * it, so calls share no state beyond the colour constants. piirra picks a fill colour from the
 * online and kind flags, then draws a framed box with an icon or a round photo, the name tag below
 * it and an optional corner badge on top. kavelija and tassu draw their icons in a 24-unit square
 * scaled to the requested size.
 */
package fi.teltano

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.max

/**
* Kartan merkkien bitmapit: nimilappu, koira- tai henkilömerkki ja kameramerkki.
*/
object Merkki {
 private const val TEKSTI = 0xFF15201A.toInt() // lähes musta nimiteksti
 private const val PORUKKA = 0xFF92400E.toInt() // porukan merkki
 private const val HENKILO = 0xFF2563EB.toInt() // henkilön merkki
 private const val KOIRA = 0xFFEA580C.toInt() // koiran merkki
 private const val KAMERA = 0xFF24302A.toInt() // kameramerkin pohja
 private const val POIS = 0xFF6B7280.toInt() // harmaa, ei yhteyttä
 private const val LIIKKUU = 0xFF1F6B45.toInt() // suuntanuolen lappu

 /** Pyöristetty lappu, jossa nimi valkoisella tekstillä. */
 fun nimilappu(density: Float, nimi: String): Bitmap {
  val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
   color = Color.WHITE; textSize = 12 * density; typeface = Typeface.DEFAULT_BOLD
  }
  // Names longer than 28 characters become 27 characters plus an ellipsis; for example, a
  // 30-character name shows as 27 characters and "…".
  val teksti = if (nimi.length > 28) nimi.take(27) + "…" else nimi
  val leveys = tp.measureText(teksti)
  val korkeus = 20 * density
  // The width is the text plus 8dp of padding on each side, rounded up so the text's last pixels
  // are not cut off.
  val bm = Bitmap.createBitmap(ceil(16 * density + leveys).toInt(), ceil(korkeus).toInt(), Bitmap.Config.ARGB_8888)
  val c = Canvas(bm)
  c.drawRoundRect(RectF(0f, 0f, bm.width.toFloat(), korkeus), 10 * density, 10 * density,
   Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE65B21B6.toInt() }) // lähes peittävä violetti tausta
  // The ascent is negative, so subtracting half of descent plus ascent puts the baseline where the
  // text's visual middle lands on the label's centre line.
  c.drawText(teksti, 8 * density, korkeus / 2f - (tp.descent() + tp.ascent()) / 2, tp)
  return bm
 }

 /**
 * Merkki: tilavärinen laatikko (tai pyöreä valokuva), sen alla nimilappu ja
 * tarvittaessa kulmalappu, jossa on suuntanuoli tai lyhyt teksti.
 */
 fun piirra(
  density: Float, nimi: String, online: Boolean, valittu: Boolean,
  porukka: Boolean = false, tila: Kartta.MerkinTila? = null, kuva: Bitmap? = null,
  /** Kävelevä hahmo tassun sijaan. */
  henkilo: Boolean = false
 ): Bitmap {
  // The marker side is 48dp or 54dp for a photo and 40dp or 46dp for a box, the larger when
  // selected; at density 2 a selected box is 92px.
  val merkki = (if (kuva != null) (if (valittu) 54 else 48) else if (valittu) 46 else 40) * density
  val rama = 3 * density
  val halo = (if (valittu) 6 else 0) * density
  val rako = 3 * density
  val lappu = 20 * density

  val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
   color = TEKSTI; textSize = 13 * density; typeface = Typeface.DEFAULT_BOLD
  }
  val teksti = if (nimi.length > 24) nimi.take(23) + "…" else nimi
  val tekstiLev = tp.measureText(teksti)

  val laatX = merkki + 2 * halo
  val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
   color = Color.WHITE; textSize = 12 * density; typeface = Typeface.DEFAULT_BOLD
  }
  // suuntanuolen kanssa kulmalapussa ei ole tekstiä
  val lappuTeksti = if (tila?.suunta == null) tila?.lappu else null
  // The badge is 22dp wide for an arrow, at least 22dp or the text width plus 14dp for text, and 0
  // when there is no badge, which later skips it.
  val laattaLev = if (tila?.suunta != null) 22 * density
   else if (lappuTeksti != null) max(22 * density, lp.measureText(lappuTeksti) + 14 * density)
   else 0f
  // The badge starts 15% of the marker side to the right of centre, which is 6dp for a 40dp box.
  val laattaVasen = merkki / 2 * 0.3f // kulmalapun vasen reuna keskeltä oikealle
  // The box is centred horizontally, so the bitmap must be twice the badge's reach right of
  // centre; otherwise the badge would be clipped.
  val leveys = ceil(maxOf(laatX, tekstiLev + 16 * density,
   2 * (laattaVasen + laattaLev + 2 * density))).toInt()
  // The height is the box plus halo, with room for the gap and the name tag both below and above.
  // For example, density 1 and not selected give 40 + 2·(3+20) = 86px, so the 9dp badge overhang
  // above also fits.
  val korkeus = ceil(laatX + 2 * (rako + lappu)).toInt()
  val bm = Bitmap.createBitmap(leveys, korkeus, Bitmap.Config.ARGB_8888)
  val c = Canvas(bm)
  val boxY = korkeus / 2f
  val boxX = leveys / 2f
  val p = Paint(Paint.ANTI_ALIAS_FLAG)

  // haalea merkki piirretään puoliksi läpinäkyvälle kerrokselle
  val layer = if (tila?.haalea == true) c.saveLayerAlpha(0f, 0f, leveys.toFloat(), korkeus.toFloat(), 128) else null
  // Offline overrides every other kind, and a person takes priority over a group.
  val tilaVari = if (!online) POIS else if (henkilo) HENKILO else if (porukka) PORUKKA else KOIRA

  if (kuva != null) {
   // valokuva pyöreänä, tilaväri reunarenkaana
   if (valittu) { p.color = 0x55EA580C; c.drawCircle(boxX, boxY, merkki / 2 + halo, p) }
   p.color = Color.WHITE; p.setShadowLayer(2 * density, 0f, 1 * density, 0x4d000000)
   // The shadow is cleared right away so the later fills on the same Paint cast no shadow.
   c.drawCircle(boxX, boxY, merkki / 2, p); p.clearShadowLayer()
   // The photo is inset 3.5dp, so a 2dp ring of the status colour shows between the photo and the
   // white rim.
   p.color = tilaVari; c.drawCircle(boxX, boxY, merkki / 2 - 1.5f * density, p)
   val sade = merkki / 2 - 3.5f * density
   c.save()
   // The save/restore pair limits the circular clip to the photo, so the name tag and badge are
   // not clipped.
   c.clipPath(Path().apply { addCircle(boxX, boxY, sade, Path.Direction.CW) })
   // A null source rect takes the whole photo and scales it into the square, so a non-square photo
   // is stretched.
   c.drawBitmap(kuva, null, RectF(boxX - sade, boxY - sade, boxX + sade, boxY + sade),
    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
   c.restore()
  } else {
   if (valittu) {
    p.color = 0x55EA580C
    c.drawRoundRect(RectF(boxX - merkki / 2 - halo, boxY - merkki / 2 - halo,
     boxX + merkki / 2 + halo, boxY + merkki / 2 + halo), 16 * density, 16 * density, p)
   }
   p.color = Color.WHITE
   c.drawRoundRect(RectF(boxX - merkki / 2, boxY - merkki / 2, boxX + merkki / 2, boxY + merkki / 2),
    13 * density, 13 * density, p)
   p.color = tilaVari
   // Insetting by rama leaves a 3dp white frame around the coloured fill.
   c.drawRoundRect(RectF(boxX - merkki / 2 + rama, boxY - merkki / 2 + rama,
    boxX + merkki / 2 - rama, boxY + merkki / 2 - rama), 10 * density, 10 * density, p)
   if (henkilo) kavelija(c, boxX, boxY, merkki * 0.55f) else tassu(c, boxX, boxY, merkki * 0.55f)
  }

  // nimilappu laatikon alla valkoisella pohjalla
  val lappuTop = boxY + merkki / 2 + halo + rako
  p.color = Color.WHITE; p.setShadowLayer(2 * density, 0f, 1 * density, 0x40000000)
  val lippu = RectF(leveys / 2f - tekstiLev / 2 - 8 * density, lappuTop,
   leveys / 2f + tekstiLev / 2 + 8 * density, lappuTop + lappu)
  c.drawRoundRect(lippu, 8 * density, 8 * density, p)
  c.drawText(teksti, leveys / 2f - tekstiLev / 2, lappuTop + lappu / 2 -
   (tp.descent() + tp.ascent()) / 2, tp)
  // The layer is closed here, before the badge, so that only the box and tag are faded.
  layer?.let { c.restoreToCount(it) }

  // kulmalappu laatikon oikean yläkulman päällä: suuntanuoli tai lyhyt teksti
  if (tila != null && laattaLev > 0f) {
   val lappuKork = 22 * density
   val vasen = boxX + laattaVasen
   // The badge's top is 9dp above the box top, so it overlaps the corner; the 23dp margin above
   // the box leaves room for it.
   val yla = boxY - merkki / 2 - 9 * density
   val laatta = RectF(vasen, yla, vasen + laattaLev, yla + lappuKork)
   c.drawRoundRect(laatta, lappuKork / 2, lappuKork / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE; setShadowLayer(2 * density, 0f, 1 * density, 0x4d000000)
   })
   val sisa = RectF(laatta.left + 2 * density, laatta.top + 2 * density,
    laatta.right - 2 * density, laatta.bottom - 2 * density)
   // The inner pill is inset 2dp, leaving a white rim. It is green for an arrow and tila.lappuVari
   // for text.
   c.drawRoundRect(sisa, sisa.height() / 2, sisa.height() / 2,
    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (tila.suunta != null) LIIKKUU else tila.lappuVari })
   val suunta = tila.suunta
   if (suunta != null) {
    val kx = sisa.centerX()
    val ky = sisa.centerY()
    // The arrow's half-size is 32% of the inner height, which at density 1 gives 18 · 0.32 =
    // 5.76px.
    val r = sisa.height() * 0.32f
    // The tip is at the top and the notch is 0.45r below centre, so 0 degrees points up and rotate
    // turns it clockwise by suunta degrees around the pill's centre.
    val nuoli = Path().apply {
     moveTo(kx, ky - r)
     lineTo(kx + r * 0.8f, ky + r)
     lineTo(kx, ky + r * 0.45f)
     lineTo(kx - r * 0.8f, ky + r)
     close()
    }
    c.save()
    c.rotate(suunta, kx, ky)
    c.drawPath(nuoli, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
    c.restore()
   } else if (lappuTeksti != null) {
    val tl = lp.measureText(lappuTeksti)
    c.drawText(lappuTeksti, sisa.centerX() - tl / 2,
     sisa.centerY() - (lp.descent() + lp.ascent()) / 2, lp)
   }
  }
  return bm
 }

 /**
 * Kameramerkki: pyöristetty laatikko ja kameran ääriviiva, valittuna halo,
 * uudelle kuvalle pallo oikeassa yläkulmassa.
 */
 fun kamera(density: Float, uusi: Boolean, valittu: Boolean): Bitmap {
  val koko = (if (valittu) 40 else 34) * density
  val valiHalo = 6 * density
  // The 6dp margin on each side is kept even when not selected, so the bitmap size depends only on
  // koko.
  val sivu = ceil(koko + 2 * valiHalo).toInt()
  val bm = Bitmap.createBitmap(sivu, sivu, Bitmap.Config.ARGB_8888)
  val c = Canvas(bm)
  val kx = sivu / 2f
  val ky = sivu / 2f
  val p = Paint(Paint.ANTI_ALIAS_FLAG)
  if (valittu) {
   p.color = 0x551F4D3A
   c.drawRoundRect(RectF(0f, 0f, sivu.toFloat(), sivu.toFloat()), 14 * density, 14 * density, p)
  }
  p.color = Color.WHITE
  c.drawRoundRect(RectF(kx - koko / 2, ky - koko / 2, kx + koko / 2, ky + koko / 2),
   10 * density, 10 * density, p)
  p.color = KAMERA
  c.drawRoundRect(RectF(kx - koko / 2 + 2.5f * density, ky - koko / 2 + 2.5f * density,
   kx + koko / 2 - 2.5f * density, ky + koko / 2 - 2.5f * density), 8 * density, 8 * density, p)
  // kamera-ikonin ääriviiva 24² -viewportista keskelle
  val yks = 0.6f * koko / 24
  val ox = kx - 12 * yks
  val oy = ky - 12 * yks
  val v = Paint(Paint.ANTI_ALIAS_FLAG).apply {
   color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2 * yks
   strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
  }
  // The body runs from y 8 to 19, with a raised top from x 9 to 15 at y 5.
  val polku = Path().apply {
   moveTo(ox + 4 * yks, oy + 8 * yks)
   lineTo(ox + 7 * yks, oy + 8 * yks)
   lineTo(ox + 9 * yks, oy + 5 * yks)
   lineTo(ox + 15 * yks, oy + 5 * yks)
   lineTo(ox + 17 * yks, oy + 8 * yks)
   lineTo(ox + 20 * yks, oy + 8 * yks)
   lineTo(ox + 20 * yks, oy + 19 * yks)
   lineTo(ox + 4 * yks, oy + 19 * yks)
   close()
  }
  c.drawPath(polku, v)
  c.drawCircle(ox + 12 * yks, oy + 13 * yks, 3.5f * yks, v)
  if (uusi) {
   // uuden kuvan merkki oikeassa yläkulmassa
   p.color = Color.WHITE
   // The dot is centred 2dp inside the top-right corner; its 7dp white disc overhangs by 5dp,
   // within the 6dp margin, and the 5dp orange disc leaves a 2dp white ring.
   c.drawCircle(kx + koko / 2 - 2 * density, ky - koko / 2 + 2 * density, 7 * density, p)
   p.color = KOIRA
   c.drawCircle(kx + koko / 2 - 2 * density, ky - koko / 2 + 2 * density, 5 * density, p)
  }
  return bm
 }

 /** Kävelevä hahmo, koordinaatit suhteessa 24² viewportiin. */
 private fun kavelija(c: Canvas, cx: Float, cy: Float, koko: Float) {
  val yks = koko / 24
  val ox = cx - 12 * yks
  val oy = cy - 12 * yks
  val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE } // valkoinen
  // The head is a circle at (12, 6), and the body is a rounded rectangle from x 6 to 18 and y 11
  // to 22.
  c.drawCircle(ox + 12 * yks, oy + 6 * yks, 3.5f * yks, p)
  c.drawRoundRect(RectF(ox + 6 * yks, oy + 11 * yks, ox + 18 * yks, oy + 22 * yks),
   5 * yks, 5 * yks, p)
 }

 /** Tassu, koordinaatit suhteessa 24² viewportiin, koossa koko². */
 private fun tassu(c: Canvas, cx: Float, cy: Float, koko: Float) {
  val yks = koko / 24
  val ox = cx - 12 * yks
  val oy = cy - 12 * yks
  val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  // The pad oval is drawn first, then four toe circles arc above it, the two middle ones higher
  // than the outer two.
  c.drawOval(RectF(ox + 7 * yks, oy + 12 * yks, ox + 17 * yks, oy + 20 * yks), p) // pallura
  for ((vx, vy) in listOf(5.5f to 10.5f, 9.5f to 6.5f, 14.5f to 6.5f, 18.5f to 10.5f)) // varpaat
   c.drawCircle(ox + vx * yks, oy + vy * yks, 2.2f * yks, p)
 }
}

package fi.teltano

/**
 * Etsii laitteiden reittipisteistä sen, joka on lähimpänä annettua paikkaa.
 */
object Ohitus {

  /**
   * metrit is the distance from the place to one trail point, and millis is that point's fix time.
   * If two points are equally near, the first one found wins.
   */
  data class Tulos(val deviceId: Long, val metrit: Double, val millis: Long?)

  /** Lähin reittipiste paikasta, jos se on rajan sisällä; muuten null. */
  fun lahin(
      paikka: KameraPaikat.Paikka,
      trails: Map<Long, List<TraccarApi.Position>>,
      rajaMetrit: Double = 300.0
  ): Tulos? =
      trails
          .flatMap { (devId, positions) ->
            positions.map { p ->
              Tulos(devId, Muotoilu.metrit(paikka.lat, paikka.lon, p.latitude, p.longitude), p.fixMillis)
            }
          }
          .filter { it.metrit <= rajaMetrit }
          .minByOrNull { it.metrit }
}

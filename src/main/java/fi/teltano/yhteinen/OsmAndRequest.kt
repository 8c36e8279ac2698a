package fi.teltano.yhteinen

import java.net.URLEncoder

/** OsmAnd-protokollan sijaintipyyntö Traccarin vastaanottimelle. */
object OsmAndRequest {
    /**
     * `baseUrl/?id=…&timestamp=…&lat=…&lon=…` ja ne arvoista speed (solmuina), bearing, altitude,
     * accuracy ja batt, jotka fixillä on. Aika on sekunteina.
     */
    fun url(baseUrl: String, deviceId: String, fix: Fix): String {
        val p = listOf(
            "id" to URLEncoder.encode(deviceId, "UTF-8"),
            "timestamp" to fix.time / 1000,
            "lat" to fix.latitude,
            "lon" to fix.longitude,
            "speed" to fix.speed?.let { it * SOLMUA_MS },
            "bearing" to fix.bearing,
            "altitude" to fix.altitude,
            "accuracy" to fix.accuracy,
            "batt" to fix.battery,
        )
        return baseUrl.trimEnd('/') + "/?" +
            p.filter { it.second != null }.joinToString("&") { "${it.first}=${it.second}" }
    }

    /** Solmua metriä sekunnissa kohden: protokollan nopeus on solmuina. */
    private const val SOLMUA_MS = 1.943844f
}

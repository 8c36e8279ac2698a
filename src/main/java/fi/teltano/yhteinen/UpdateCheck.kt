package fi.teltano.yhteinen

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Päivitystarkistus: `GET baseUrl/paivitys/<app>.json` → `{"version":"0.2.9"}`. */
object UpdateCheck {
    /** Palvelimen tarjoama versio, jos se on uudempi kuin [currentVersion]; muuten tai virheessä null. Estävä kutsu. */
    fun fetch(http: OkHttpClient, baseUrl: String, app: String, currentVersion: String): String? = runCatching {
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/paivitys/$app.json").build()
        http.newCall(req).execute().use { vastaus ->
            if (!vastaus.isSuccessful) return null
            val versio = Json.parseToJsonElement(vastaus.body!!.string()).jsonObject["version"]!!.jsonPrimitive.content
            versio.takeIf { isNewer(it, currentVersion) }
        }
    }.getOrNull()

    /** Vertaa pisteillä erotettuja numero-osia järjestyksessä; puuttuva osa on 0. */
    internal fun isNewer(offered: String, current: String): Boolean {
        val a = offered.trim().split('.').map { it.toInt() }
        val b = current.trim().split('.').map { it.toInt() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val ero = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (ero != 0) return ero > 0
        }
        return false
    }
}

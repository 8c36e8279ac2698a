// Stand-in: the Traccar web panel page at kartta.example that the TRACCAR menu entry loads in a WebView: the
// signed-in user's devices and their last positions, or a sign-in form that posts to the Traccar session.
package fi.teltano.palvelimet

import okhttp3.mockwebserver.MockResponse

object Kartta : Palvelu {
    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        if (p.polku != "") return teksti(404, "Not Found")
        val k = t.kayttaja(t.istunnot[p.evaste("JSESSIONID")])
        val runko = if (k == null) {
            "<form method=\"post\" action=\"https://seuranta.example/api/session\"><input name=\"email\"> " +
                "<input name=\"password\" type=\"password\"> <button>Kirjaudu</button></form>"
        } else {
            t.laitteet.filter { it.omistaja == k.id }.joinToString("", "<h2>${k.name}</h2><ul>", "</ul>") { l ->
                val s = t.viimeisin(l.id)
                "<li>${l.name}: ${s?.let { "${it.lat}, ${it.lon} (${it.aika})" } ?: "ei sijaintia"}</li>"
            }
        }
        return teksti(200, "<!DOCTYPE html><html><head><title>Teltano</title></head><body>$runko</body></html>", "text/html; charset=utf-8")
    }
}

// Stand-in: the porukka (hunting group) service at liitos.example/liitos/porukka/, as the app's PorukkaApi calls
// it. The bearer is a Kameraposti token; members are accounts, shared dogs are Traccar devices, and a porukka is
// also the Traccar group of its shared devices (same id). Errors are {"virhe": "..."}.
package fi.teltano.palvelimet

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

object Liitos : Palvelu {
    private fun virhe(koodi: Int, viesti: String) = virhe(koodi, "virhe", viesti)
    private val OK = buildJsonObject { put("ok", true) }

    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        val mina = t.kayttaja(t.kpTokenit[p.bearer]) ?: return virhe(401, "kirjautuminen vanheni")
        val toiminto = p.polku.removePrefix("/liitos/porukka").removePrefix("/")
        if (toiminto == "kartta" && p.metodi == "GET") {
            val laitteet = t.porukat.filter { mina.id in it.jasenet }.flatMap { it.koirat }.distinct().mapNotNull(t::laite)
            return json(200, buildJsonObject {
                put("laitteet", JsonArray(laitteet.map { Traccar.laiteJson(it, t) }))
                put("sijainnit", JsonArray(laitteet.mapNotNull { t.viimeisin(it.id)?.let(Traccar::sijaintiJson) }))
            })
        }
        if (p.metodi != "POST") return virhe(405, "vain POST")
        val porukka = p.json["porukka"]?.jsonPrimitive?.longOrNull?.let { id -> t.porukat.firstOrNull { it.id == id } }
        val laite = p.json["laite"]?.jsonPrimitive?.longOrNull?.let(t::laite)
        fun jasenena(tee: (Porukka) -> MockResponse) =
            if (porukka == null || mina.id !in porukka.jasenet) virhe(404, "porukkaa ei löydy") else tee(porukka)
        fun vetajana(tee: (Porukka) -> MockResponse) = jasenena {
            if (it.vetaja != mina.id) virhe(403, "vain porukan vetäjä voi tehdä tämän") else tee(it)
        }
        return when (toiminto) {
            "lista" -> json(200, buildJsonObject {
                put("porukat", JsonArray(t.porukat.filter { mina.id in it.jasenet }.map { porukkaJson(it, mina, t) }))
            })
            "" -> {
                val nimi = p.json["nimi"]?.jsonPrimitive?.contentOrNull?.trim()
                if (nimi.isNullOrEmpty()) return virhe(400, "porukan nimi puuttuu")
                val uusi = Porukka(t.uusiId(), nimi, mina.id)
                t.porukat += uusi
                json(200, buildJsonObject { put("id", uusi.id); put("nimi", uusi.nimi) })
            }
            "jaa-koira" -> jasenena { po ->
                if (laite == null || laite.omistaja != mina.id) return@jasenena virhe(403, "laite ei ole sinun")
                t.porukat.forEach { it.koirat.remove(laite.id) }
                po.koirat += laite.id
                laite.groupId = po.id
                Traccar.laitteetMuuttuivat(t, laite)
                json(200, OK)
            }
            "kutsu" -> jasenena { po ->
                val koodi = satunnainen(12).uppercase()
                t.kutsut[koodi] = Kutsu(po.id, Instant.now().plus(Duration.ofHours(24)))
                json(200, buildJsonObject { put("koodi", koodi) })
            }
            "liity" -> {
                val koodi = p.json["koodi"]?.jsonPrimitive?.contentOrNull?.trim()?.uppercase()
                val kutsu = t.kutsut[koodi]?.takeIf { it.voimassa.isAfter(Instant.now()) }
                val po = t.porukat.firstOrNull { it.id == kutsu?.porukka } ?: return virhe(404, "kutsukoodi ei kelpaa tai on vanhentunut")
                if (mina.id !in po.jasenet) po.jasenet += mina.id
                json(200, buildJsonObject { put("nimi", po.nimi) })
            }
            "poistu" -> jasenena { po ->
                if (po.vetaja == mina.id) return@jasenena virhe(400, "vetäjä ei voi poistua, poista porukka")
                pois(po, mina.id, t)
                json(200, OK)
            }
            "poista-jasen" -> vetajana { po ->
                val jasen = p.json["jasen"]?.jsonPrimitive?.longOrNull
                if (jasen == null || jasen !in po.jasenet || jasen == po.vetaja) return@vetajana virhe(404, "jäsentä ei löydy")
                pois(po, jasen, t)
                json(200, OK)
            }
            "poista" -> vetajana { po ->
                po.koirat.mapNotNull(t::laite).forEach { it.groupId = 0; Traccar.laitteetMuuttuivat(t, it) }
                t.porukat.remove(po)
                t.kutsut.values.removeIf { it.porukka == po.id }
                json(200, OK)
            }
            "lopeta-jako" -> {
                if (laite == null || laite.omistaja != mina.id) return virhe(404, "laitetta ei löydy")
                t.porukat.forEach { it.koirat.remove(laite.id) }
                laite.groupId = 0
                Traccar.laitteetMuuttuivat(t, laite)
                json(200, OK)
            }
            else -> virhe(404, "tuntematon toiminto")
        }
    }

    /** A member leaves: their shared dogs leave with them. */
    private fun pois(po: Porukka, jasen: Long, t: Tila) {
        po.jasenet.remove(jasen)
        po.koirat.mapNotNull(t::laite).filter { it.omistaja == jasen }.forEach {
            po.koirat.remove(it.id); it.groupId = 0; Traccar.laitteetMuuttuivat(t, it)
        }
    }

    private fun porukkaJson(po: Porukka, mina: Kayttaja, t: Tila): JsonObject = buildJsonObject {
        put("id", po.id); put("nimi", po.nimi); put("vetaja", po.vetaja == mina.id)
        put("jasenet", JsonArray(po.jasenet.mapNotNull(t::kayttaja).map {
            buildJsonObject { put("id", it.id); put("nimi", it.name); put("vetaja", it.id == po.vetaja) }
        }))
        put("koirat", JsonArray(po.koirat.mapNotNull(t::laite).map {
            buildJsonObject {
                put("id", it.id); put("nimi", it.name); put("omistaja", t.kayttaja(it.omistaja)?.name ?: "")
                put("oma", it.omistaja == mina.id); put("henkilo", it.category == "person")
            }
        }))
    }
}

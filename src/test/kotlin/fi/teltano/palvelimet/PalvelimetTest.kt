package fi.teltano.palvelimet

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The setting: the names reach the stand-in through the hosts file, and its certificate is trusted. */
class PalvelimetTest {
    @Test
    fun traccarSignInOverHttps() {
        Palvelimet.kaynnista()
        val form = FormBody.Builder().add("email", "matti@example.com").add("password", "hirvi123").build()
        OkHttpClient().newCall(Request.Builder().url("https://seuranta.example/api/session").post(form).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.header("Set-Cookie")!!.startsWith("JSESSIONID="))
        }
    }
}

/** Robolectric loads classes again in its sandbox; the stand-in is still the one server of the JVM. */
@RunWith(RobolectricTestRunner::class)
class PalvelimetHiekkalaatikossaTest {
    @Test
    fun reachableFromTheSandbox() {
        Palvelimet.kaynnista()
        OkHttpClient().newCall(Request.Builder().url("https://seuranta.example/api/server").build()).execute().use {
            assertTrue(it.body!!.string().contains("\"mmlKey\":\"mml-sijaisavain\""))
        }
    }
}

// The start: the host's part. It starts the stand-in servers (stubs/host/palvelimet) and MainActivity under
// Robolectric, lets the app run, prints the texts on screen and writes a screenshot. The README gives the command.
package fi.teltano.kaynnistys

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import fi.teltano.KamerapostiApi
import fi.teltano.palvelimet.Palvelimet
import fi.teltano.sovelluksenSaanto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Kaynnistys {
    private val compose = sovelluksenSaanto()

    /** Servers first, and with -Dkaynnistys.tunnus=email:salasana a Kameraposti sign-in stored before the app starts. */
    @get:Rule
    val saannot: TestRule = RuleChain.outerRule { s, _ ->
        object : Statement() {
            override fun evaluate() {
                Palvelimet.kaynnista()
                System.getProperty("kaynnistys.tunnus")?.takeIf { it.isNotBlank() }?.let {
                    val (email, salasana) = it.split(":", limit = 2)
                    runBlocking { KamerapostiApi(ApplicationProvider.getApplicationContext()).kirjaudu(email, salasana) }
                }
                s.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun kaynnista() {
        val loppu = System.currentTimeMillis() + 1000L * (System.getProperty("kaynnistys.sekunnit") ?: "8").toLong()
        while (System.currentTimeMillis() < loppu) {
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(200)
        }
        compose.waitForIdle()
        println("--- Näytöllä:")
        fun tekstit(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }) +
                n.children.flatMap(::tekstit)
        tekstit(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach(::println)
        val nakyma = compose.activity.window.decorView
        val kuva = Bitmap.createBitmap(nakyma.width, nakyma.height, Bitmap.Config.ARGB_8888)
        nakyma.draw(android.graphics.Canvas(kuva))
        val tiedosto = File(System.getProperty("kaynnistys.kuva") ?: "target/kaynnistys.png")
        tiedosto.outputStream().use { kuva.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- Kuvakaappaus: ${tiedosto.absolutePath}")
    }
}

package fi.teltano.yhteinen

import androidx.compose.ui.graphics.Color

/** Sovelluksen värit; metsa, oranssi ja tumma vastaavat värivaroja (res/values/colors.xml). */
object Varit {
    val metsa = Color(0xFF2E5E3A)
    val oranssi = Color(0xFFF28C28)
    val tumma = Color(0xFF1B1F1C)
    val harmaa = Color(0xFF5F6761)
}

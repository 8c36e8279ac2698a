/*
 * When invoked, suspends until the given DrawerState finishes closing.
 */
package fi.teltano

import androidx.compose.material3.DrawerState

class KarttaKotiSulkeeLaatikko(private val drawer: DrawerState) {
    suspend operator fun invoke() {
        drawer.close()
    }
}

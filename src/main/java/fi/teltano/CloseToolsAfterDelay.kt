package fi.teltano

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Closes the open tool panel after a pause, unless the add menu is showing.
suspend fun closeToolsAfterDelay(
    tyokalutAuki: MutableState<Boolean>,
    lisaaMenu: MutableState<Boolean>,
) {
    // Checked only once, so opening the add menu during the wait won't stop the close.
    if (tyokalutAuki.value && !lisaaMenu.value) {
        delay(6000)
        tyokalutAuki.value = false
    }
}

/*
 * Sets the shared koiraKortti flag to false; composables reading it recompose.
 */
package fi.teltano

import androidx.compose.runtime.MutableState

fun resetKoiraKortti(koiraKortti: MutableState<Boolean>) {
        koiraKortti.value = false
    }

package fi.teltano

import androidx.compose.runtime.MutableState

private class ValitseAction(
    private val positions: Map<Long, TraccarApi.Position>,
    private val valittuDelegate: MutableState<Long?>,
    private val valittuKameraDelegate: MutableState<Int?>,
    private val seurantaSheetDelegate: MutableState<Boolean>,
    private val kartta: Kartta,
) : (Long) -> Unit {
    /**
     * p1 is the selected id passed to valitse; positions is the map given at construction.
     */
    override fun invoke(p1: Long) {
        valitse(positions, valittuDelegate, valittuKameraDelegate, seurantaSheetDelegate, kartta, p1)
    }
}

/*
 * Declares PorukkaToiminto as a suspending action with no arguments, and a private helper that
 * invokes one.
 */
package fi.teltano

typealias PorukkaToiminto = suspend () -> Unit

private suspend fun suoritaToiminto(toiminto: PorukkaToiminto) {
    toiminto()
}

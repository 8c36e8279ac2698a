/*
 * Defines a private suspending function whose empty body returns at once.
 */
package fi.teltano

private suspend fun tyhjaToiminto() {
}

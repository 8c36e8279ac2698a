/*
 * Chooses whether a drawing is built from polygon corners or from a circle centre.
 */
package fi.teltano

enum class PiirtoMuoto { MONIKULMIO, YMPYRA }

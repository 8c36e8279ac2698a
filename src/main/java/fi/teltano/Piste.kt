/*
 * A map point given by latitude and longitude; data class equality compares both values.
 */
package fi.teltano

data class Piste(val lat: Double, val lon: Double)

/*
 * Pairs each geofence notification type string with its user-facing title.
 */
package fi.teltano

/** Alueilmoituksen tyyppi. */
enum class Halytys(val tyyppi: String, val otsikko: String) {
    TULO("geofenceEnter", "Ilmoita, kun koira tulee alueelle"),

    LAHTO("geofenceExit", "Ilmoita, kun koira poistuu alueelta"),
}

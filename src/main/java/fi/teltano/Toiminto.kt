/*
 * Lists the menu actions as a fixed enum, one per entry.
 */
package fi.teltano

/** Valikon toiminnot. */
internal enum class Toiminto {
    SEURANTA, LISAA, MERKITSE, ALUEET, PORUKKA, NAYTTO, TIETOSUOJA, KAMERAPOSTI, TRACCAR, PAIVITA, ULOS
}

package fi.teltano

/** Kirjautumisen tila. */
enum class Session { CHECKING, LOGGED_OUT, LOGGED_IN }

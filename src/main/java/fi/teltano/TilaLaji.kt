package fi.teltano

/** Pisteen tilan laji. */
internal enum class TilaLaji { LIIKKUU, PAIKALLAAN, VANHA, EI_SIJAINTIA }

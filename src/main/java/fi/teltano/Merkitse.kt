package fi.teltano

/**
 * Equality follows kameraId alone; null is allowed and compares equal to null.
 */
private data class Merkitse(val kameraId: Int?)

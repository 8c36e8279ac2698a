package fi.teltano

/** Lajittelee laitteet nimen mukaan kirjainkoosta välittämättä. */
internal class DeviceNameComparator : Comparator<TraccarApi.Device> {
    /**
     * Lowercasing both names makes "abc" and "ABC" compare equal, returning 0.
     */
    override fun compare(a: TraccarApi.Device, b: TraccarApi.Device): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}

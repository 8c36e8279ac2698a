/*
 * Tests Fix's line format and PositionQueue's file-backed queue. fix(t) leaves speed null for odd
 * t, so both round-trips cover a null field.
 */
package fi.teltano.yhteinen

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PositionQueueTest {
    private fun fix(t: Long) = Fix(t, 60.5, 24.25, if (t % 2 == 0L) 1.5f else null, null, 12.0, 5f, 80)

    @Test
    fun fixLinesRoundTripAndBadLinesAreNull() {
        val f = fix(2)
        assertEquals(f, Fix.fromLine(f.toLine()))
        assertEquals(fix(3), Fix.fromLine(fix(3).toLine()))
        assertNull(Fix.fromLine("1,60.5,24.25"))
        assertNull(Fix.fromLine(f.toLine().replace("60.5", "x")))
        assertNull(Fix.fromLine(""))
    }

    @Test
    fun queueSurvivesReopenSkipsBadLinesAndDropsOldestOnOverflow() {
        val file = File.createTempFile("jono", ".txt").apply { deleteOnExit() }
        PositionQueue(file, maxSize = 3).apply { add(fix(1)); add(fix(2)) }
        file.appendText("roskaa\n")
        val q = PositionQueue(file, maxSize = 3)
        assertEquals(listOf(fix(1), fix(2)), q.peek(10))
        // That makes four entries with maxSize 3, so fix(1) is dropped, leaving 2, 3 and 4.
        // removeFirst(1) then leaves 3 and 4, which a fresh queue on the same file reads back.
        q.add(fix(3)); q.add(fix(4))
        q.removeFirst(1)
        assertEquals(listOf(fix(3), fix(4)), PositionQueue(file, maxSize = 3).peek(10))
    }
}

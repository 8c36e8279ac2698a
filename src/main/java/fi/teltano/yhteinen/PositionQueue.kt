package fi.teltano.yhteinen

import java.io.File
import kotlin.collections.ArrayDeque

/**
 * Lähetysjono: tila säilyy tiedostossa uudelleenkäynnistyksen yli ja on
 * rajoitettu. Kun jono täyttyy, vanhimmat fixit poistuvat.
 */
class PositionQueue(
    private val file: File,
    private val maxSize: Int = 20_000,
) {
    private val items = ArrayDeque<Fix>()

    init {
        if (file.exists()) {
            // Lines that fromLine cannot parse are skipped without error.
            file.forEachLine { Fix.fromLine(it)?.let(items::addLast) }
        }
        // Leikataan mahdollinen ylipitkä jono heti alussa.
        if (items.size > maxSize) {
            repeat(items.size - maxSize) { items.removeFirst() }
            rewrite()
        }
    }

    @Synchronized
    fun add(fix: Fix) {
        items.addLast(fix)
        // Appending cannot drop the first line, so overflow rewrites the whole file.
        if (items.size > maxSize) {
            items.removeFirst()
            rewrite()
        } else {
            file.appendText(fix.toLine() + "\n")
        }
    }

    @Synchronized
    fun peek(max: Int): List<Fix> = items.take(max)

    /** Poistaa enintään `count` fixiä jonon alusta. */
    @Synchronized
    fun removeFirst(count: Int) {
        if (count <= 0) return
        repeat(minOf(count, items.size)) { items.removeFirst() }
        rewrite()
    }

    @Synchronized
    fun size(): Int = items.size

    private fun rewrite() {
        // Writing to a sibling temp file and then renaming keeps the old file whole if writing
        // fails.
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(items.joinToString("") { it.toLine() + "\n" })
        // Jos uudelleennimeäminen vanhan tiedoston päälle ei onnistu, vanha poistetaan ensin.
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }
}

/*
 * Exposes porukanTila.run() as a suspending invoke operator, callable like a function.
 */
package fi.teltano

class KarttaKotiPorukkaLambda(private val porukanTila: PorukanTila) {
    suspend operator fun invoke() {
        porukanTila.run()
    }
}

/*
 * Checks three library pieces. IntSource yields more than one distinct value across eight draws.
 * ThrowableBridge attaches a suppressed exception to a cause. startCoroutine runs a suspend block
 * with a receiver and resumes the given continuation with its return value or its throw.
 */
package randomSource

import coroutine.startCoroutine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import support.throwable.ThrowableBridge
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class LibraryPiecesTest {
    @Test
    fun intSourceGivesVaryingValues() {
        val values = (1..8).map { IntSource.getValue() }.toSet()
        assertTrue("values $values", values.size > 1)
    }

    @Test
    fun addSuppressedSafelyAddsTheException() {
        val cause = IllegalStateException("cause")
        val suppressed = RuntimeException("suppressed")
        ThrowableBridge().addSuppressedSafely(cause, suppressed)
        assertArrayEquals(arrayOf<Throwable>(suppressed), cause.suppressed)
    }

    /**
     * The blocks never suspend, so the continuation is resumed before startCoroutine returns;
     * outcome!! relies on that.
     */
    private fun run(block: suspend String.() -> Int): Result<Int> {
        var outcome: Result<Int>? = null
        block.startCoroutine("receiver", Continuation(EmptyCoroutineContext) { outcome = it })
        return outcome!!
    }

    @Test
    fun startCoroutineResumesWithTheValueOrTheThrow() {
        // The receiver is "receiver", whose length is 8.
        assertEquals(Result.success(8), run { length })
        val failure = IllegalArgumentException("thrown")
        assertEquals(failure, run { throw failure }.exceptionOrNull())
    }
}

/*
 * Overridable helpers: one attaches a suppressed exception through a Throwable.addSuppressed found
 * by reflection, the other returns a new ThreadLocalRandomHolder as the IntSource.
 */
package support.throwable

import randomSource.IntSource
import randomSource.ThreadLocalRandomHolder
import java.lang.reflect.Method

open class ThrowableBridge {
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // If the lookup found no matching method, the call does nothing; the nested object runs
        // its reflection once, on first use.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandomSource(): IntSource = ThreadLocalRandomHolder()

    // Throwable methods looked up by reflection
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.find { method -> method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java }
        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.find { method -> method.name == "getSuppressed" }
    }
}

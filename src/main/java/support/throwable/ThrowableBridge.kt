package support.throwable

import randomSource.b_2
import randomSource.c_2
import java.lang.reflect.Method
import z5.f_2

open class ThrowableBridge {
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // Does nothing when the lookup found no matching method.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createReporter(): c_2 = b_2()

    // Throwable methods looked up by reflection
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.find { method -> method.name == "addSuppressed" && f_2.m(method.parameterTypes) == Throwable::class.java }
        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.find { method -> method.name == "getSuppressed" }
    }
}

/*
 * Makes one IntSource, created once by ThrowableSupport, available to callers; the companion
 * object is itself an IntSource whose getValue forwards to that shared instance.
 */
package randomSource

import java.io.Serializable
import support.throwable.ThrowableSupport

abstract class IntSource {

    abstract fun getValue(): Int

    companion object :
        IntSource(), Serializable {

        private val instance: IntSource = ThrowableSupport.instance
            .createRandomSource()

        fun getInstance(): IntSource {
            return instance
        }

        override fun getValue(): Int {
            return getInstance().getValue()
        }

    }

}

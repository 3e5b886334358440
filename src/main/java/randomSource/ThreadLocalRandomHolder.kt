/*
 * Gives AbstractRandomSource a Random taken from a RandomStorage that belongs to this holder.
 */
package randomSource

import java.util.Random

class ThreadLocalRandomHolder : AbstractRandomSource() {

    private val randomStorage = RandomStorage()

    override fun getRandom(): Random {
        return randomStorage.get()
    }

}

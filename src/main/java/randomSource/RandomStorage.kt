package randomSource

import java.util.Random

/**
 * One Random for each thread.
 */
class RandomStorage : ThreadLocal<Random>() {

    override fun initialValue(): Random {
        return Random()
    }

}

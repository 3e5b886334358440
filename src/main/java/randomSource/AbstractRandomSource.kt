/*
 * Supplies each int value as nextInt() from the subclass's Random.
 */
package randomSource

import java.util.Random

abstract class AbstractRandomSource : IntSource() {

    abstract fun getRandom(): Random

    override fun getValue(): Int {
        return getRandom().nextInt()
    }

}

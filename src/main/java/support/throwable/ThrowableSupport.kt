package support.throwable

class ThrowableSupport {
    companion object {
        /** The one ThrowableBridge that the process shares. */
        val instance = ThrowableBridge()
    }
}

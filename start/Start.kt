// The start: launches MainActivity under Robolectric as Android launches it, then plays the Dart side.
// Each line of standard input is `<channel> <method> [JSON argument]`; the call goes through the
// Flutter stand-in, the main looper runs, and the reply and every call sent to Dart are printed.
import com.dalneto.anniversary_manager.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    private fun toDart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toDart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toDart(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        println("started ${activity.componentName.className}; channels ${messenger.handlers.keys}")
        System.`in`.bufferedReader().forEachLine { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size < 2) return@forEachLine
            val argument = if (parts.size == 3) toDart(JSONTokener(parts[2]).nextValue()) else null
            val sent = messenger.sentToDart.size
            val reply = messenger.callFromDart(parts[0], parts[1], argument)
            shadowOf(Looper.getMainLooper()).idle()
            println("${parts[0]} ${parts[1]} -> $reply")
            messenger.sentToDart.drop(sent).forEach { println("to Dart: ${it.channel} ${it.method} ${it.arguments}") }
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

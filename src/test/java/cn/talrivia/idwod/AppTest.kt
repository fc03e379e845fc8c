/*
 * Base for the Robolectric tests of the app's channels: a test sends a method call through the
 * activity engine's messenger, drains the main looper so posted work finishes, then checks the
 * reply's kind and value or the next activity the app started.
 */
package cn.talrivia.idwod

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity on the first call, as the app does, and plays the Dart side of the channels. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Built on first use by setup(), which runs create through resume, so the engine and its
     * plug-ins exist before the first send.
     */
    val activity: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    fun send(channel: String, method: String, vararg arguments: Pair<String, Any?>): BinaryMessenger.Reply {
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, mapOf(*arguments))
        // Runs work the handlers posted to the main thread, so answers and broadcasts land before
        // the caller reads the reply.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    fun assertAnswer(kind: String, value: Any?, reply: BinaryMessenger.Reply) =
        assertEquals(listOf(kind, value), listOf(reply.kind, reply.value))

    fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity
}

package cn.talrivia.idwod

import org.json.JSONObject
import org.junit.Test
import java.io.File

/**
 * The README's example, which plays the Dart side: it starts MainActivity under Robolectric, sends
 * each call of the file named by -Dcalls (one a line: channel, method, a JSON object of arguments)
 * and prints its answer. It asserts nothing, so the plain test run leaves it out.
 */
class DartSideExample : AppTest() {
    @Test
    fun run() {
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val (channel, method, json) = line.trim().split(Regex("\\s+"), 3).plus("{}")
            val arguments = JSONObject(json).let { o -> o.keys().asSequence().map { it to o.opt(it).takeIf { v -> v != JSONObject.NULL } } }
            val reply = send(channel, method, *arguments.toList().toTypedArray())
            println("$channel $method -> $reply")
        }
    }
}

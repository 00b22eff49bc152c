/*
 * Each non-blank line of the calls file is a JSON object with a method and optional arguments. The
 * line is converted to the types the Flutter codec gives and sent through DartSide, and every
 * reply and every call back to Dart is printed.
 */
package ir.melbevex.vlm.vlm

import java.io.File
import java.util.Base64
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (see README): MainActivity under Robolectric, driven by the calls file named in
 * the system property "calls", one JSON call a line, read as lines arrive. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val dart = DartSide { println("dart <- ${it.method} ${it.arguments}") }
        // With the property unset, File gets null and throws before any call is made.
        File(System.getProperty("calls")).bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() }.forEach { line ->
                val call = JSONObject(line)
                // A line without a method throws here and ends the run as a failure.
                val method = call.getString("method")
                @Suppress("UNCHECKED_CAST")
                val arguments = fromJson(call.opt("arguments")) as Map<String, Any?>?
                println("reply $method: ${dart.call(method, arguments)}")
            }
        }
    }

    /** JSON to what the Flutter codec gives: maps, ArrayLists, and {"$bytes": Base64} as byte[]. */
    private fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> if (value.length() == 1 && value.has("\$bytes")) {
            Base64.getDecoder().decode(value.getString("\$bytes"))
        } else {
            value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        }
        is JSONArray -> ArrayList((0 until value.length()).map { fromJson(value.get(it)) })
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // main runs this one test through JUnit, prints failures to standard error and exits
            // with 0 on success and 1 otherwise.
            val result = JUnitCore().run(StartRun::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

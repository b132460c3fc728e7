/*
 * Reads the script one line at a time. The first word picks the step and the rest is its argument:
 * ok or cancel for dialog, milliseconds for wait, three numbers for peers, or JSON arguments for
 * any other channel method. Notifications posted are printed after each line.
 */
package app.dalvalin

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (see README): plays the Dart side's part for MainActivity, one step a line of the script
 * whose path -Dscript gives, and prints the answers, state events and notifications.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = DartSide()
        dart.listen { println("event: $it") }
        for (line in File(System.getProperty("script")).readLines()) {
            // The appended empty string gives rest a value when the line has one word: "status"
            // becomes ("status", ""), "wait 500" becomes ("wait", "500").
            val (word, rest) = (line.trim().split(Regex("\\s+"), 2) + "").let { it[0] to it[1] }
            try {
                when (word) {
                    "" -> {}
                    "dialog" -> dart.dialog(mapOf("ok" to true, "cancel" to false).getValue(rest))
                    "wait" -> dart.pass(rest.toLong())
                    "peers" -> rest.split(" ").map { it.toLong() }.let { (rx, tx, age) -> dart.peers(rx, tx, age) }
                    else -> {
                        val args = if (rest.isEmpty()) null else JSONObject(rest).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
                        dart.call(word, args) { println("$word -> $it") }
                    }
                }
            } catch (e: Exception) {
                // A bad line is reported and the script goes on with the next one.
                println("cannot read \"$line\": $e")
            }
            dart.notifications().forEach { println("notification: $it") }
        }
        dart.close()
    }
}

/*
 * Stands in for the Flutter screens in tests. Each instance installs the in-memory key store and
 * empties it, starts its own MainActivity and records every call the app sends toward Dart. It
 * sends method calls on the app's channel and returns each result as a Reply. After each call it
 * runs any activities the app started, so a flow that leaves MainActivity and comes back finishes
 * within that one call.
 */
package ir.melbevex.vlm.vlm

import android.app.Activity
import androidkeystore.AndroidKeyStoreStandIn
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the Dart side gets back for one call. */
data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
    /**
     * This is the readable form StartRun prints for each reply; a reply that is neither success
     * nor error shows only its kind, such as no reply.
     */
    override fun toString() = when (kind) {
        "success" -> "success $value"
        "error" -> "error $code: $message"
        else -> kind
    }
}

/**
 * Plays the Dart side for MainActivity under Robolectric, as the Flutter screens drive it: starts
 * the activity, sends calls on its "com.vlm.sign" channel and keeps what the app sends back.
 */
class DartSide(private val onReceive: (MethodCall) -> Unit = {}) {
    val controller: ActivityController<MainActivity>
    // Every call the app sent toward Dart, oldest first, across all calls made so far.
    val received = mutableListOf<MethodCall>()

    init {
        // The platform has its key store before any app code runs; entries left by another test go.
        Security.addProvider(AndroidKeyStoreStandIn())
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { ks ->
            ks.aliases().toList().forEach(ks::deleteEntry)
        }
        // setup takes the activity through create to resume, so configureFlutterEngine has already
        // built the engine and its handlers before the next line reads flutterEngine.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().flutterEngine.dartExecutor.setDartReceiver { _, call ->
            received.add(call)
            onReceive(call)
        }
    }

    fun call(method: String, arguments: Map<String, Any?>? = null): Reply {
        // Stays no reply if no result arrives before this method returns.
        var reply = Reply("no reply")
        controller.get().flutterEngine.dartExecutor.callFromDart("com.vlm.sign", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply("error", code = errorCode, message = errorMessage)
                }
                override fun notImplemented() { reply = Reply("not implemented") }
            })
        // Runs after the call and before the reply is read, so a result that the app gives only
        // once a started activity has come back to it is still caught.
        deliverStartedActivities()
        return reply
    }

    /**
     * Plays the system: an activity that the app started is created, and an intent that comes back
     * to MainActivity reaches this same, single-top MainActivity as a new intent.
     */
    private fun deliverStartedActivities() {
        while (true) {
            // nextStartedActivity hands over each recorded intent once, so the loop ends only when
            // every started activity has been delivered, including ones started along the way.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            // Only explicit intents are expected; one without a component throws here.
            val className = intent.component!!.className
            if (className == MainActivity::class.java.name) {
                controller.newIntent(intent)
            } else {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup()
            }
        }
    }
}

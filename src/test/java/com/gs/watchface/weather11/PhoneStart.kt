package com.gs.watchface.weather11

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start, with Robolectric as the app's host (see README): it sets the phone's state, hands the
// service the watch's messages and node changes as Play services would, sends the companion app's
// broadcasts to the receiver that the manifest registers, then prints what the app sent and started.
// The functions below do the host's part for the tests too.

const val COMPANION = "com.gs.watchfaces"

val app get() = RuntimeEnvironment.getApplication()

/**
 * Keeps only broadcasts whose explicit component is in the companion package. Broadcasts with no
 * component fall out, because their package reads as null.
 */
val toCompanion get() = shadowOf(app).broadcastIntents.filter { it.component?.packageName == COMPANION }

/**
 * Applies one named phone state and throws IllegalStateException for any other name. For example,
 * "battery=60" becomes battery(60, 100).
 */
fun phone(state: String) = when {
    // Registers a MAIN/LAUNCHER activity for the companion package, so package manager queries for
    // its launcher find one.
    state == "installed" -> shadowOf(app.packageManager).run {
        val launcher = ComponentName(COMPANION, "$COMPANION.Main")
        addActivityIfNotPresent(launcher)
        addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    state == "exempt" -> shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(COMPANION, true)
    state.startsWith("battery=") -> battery(state.substringAfter("=").toInt(), 100)
    state == "location" -> location(true)
    else -> error("unknown phone state: $state")
}

fun location(on: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)

/**
 * Sticky, so a later registerReceiver with a null receiver returns this intent. Each call replaces
 * the battery state that was sent before it.
 */
fun battery(level: Int, scale: Int) = app.sendStickyBroadcast(
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
)

fun service(): WearMessageService = Robolectric.setupService(WearMessageService::class.java)

/**
 * Wraps the text as bytes from node "w1", using the service's own path unless one is given.
 */
fun WearMessageService.fromWatch(message: String, path: String = WearMessageService.PATH) {
    onMessageReceived(MessageEvent("w1", path, message.toByteArray()))
    settle()
}

/**
 * The nodes go into a Set, so duplicates count once.
 */
fun WearMessageService.connected(nodes: List<Node>) {
    onCapabilityChanged(CapabilityInfo(nodes.toSet()))
    settle()
}

/**
 * Targets the receiver by class name, so the manifest needs no filter. A null message becomes a
 * null "message" extra. The main looper is idled so the broadcast is delivered before settle waits
 * for any threads it started.
 */
fun fromCompanion(message: String?) {
    app.sendBroadcast(Intent().setClassName(app, CompanionMessagesReceiver::class.java.name).putExtra("message", message))
    shadowOf(Looper.getMainLooper()).idle()
    settle()
}

/** Waits, bounded, for the app's sender threads. */
fun settle() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun start() {
        // Reads a semicolon-separated system property and drops empty items, so "a;;b" gives [a,
        // b]. A missing property gives null, and that step is skipped.
        fun items(name: String) = System.getProperty(name)?.split(";")?.filter(String::isNotEmpty)
        // Location starts off, and only the "location" phone state turns it on.
        location(false)
        items("phone")?.forEach(::phone)
        val service = service()
        // "w2:far" gives Node("w2", false) and "w2" gives Node("w2", true). The nodes are added to
        // Wearable.nodes before the change is reported, so node queries from the service already
        // see them.
        items("nodes")?.map { Node(it.substringBefore(":"), !it.endsWith(":far")) }?.let {
            Wearable.nodes += it
            service.connected(it)
        }
        items("watch")?.forEach { service.fromWatch(it) }
        items("companion")?.forEach(::fromCompanion)
        Wearable.sent.forEach { (node, _, text) -> println("to watch $node: $text") }
        toCompanion.forEach { println("to companion: " + it.extras!!.run { keySet().joinToString { key -> "$key=${get(key)}" } }) }
        // nextStartedActivity returns the most recent start first and null once none remain, which
        // ends the sequence. The list is reversed to print starts in the order they happened.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach {
            println("started: " + listOfNotNull(it.action, it.data, it.component?.flattenToShortString()).joinToString(" "))
        }
    }
}

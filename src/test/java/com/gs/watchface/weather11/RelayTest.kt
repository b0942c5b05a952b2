/*
 * Checks how the app's wearable service answers watch messages, relays them to the companion,
 * reports node changes, and forwards companion broadcasts to the watch. Each test drives the
 * service through the shared helpers. It then asserts on three things: the broadcasts to the
 * companion package, the (node, path, text) triples in Wearable.sent, and the activities started.
 * Wearable is a single object shared by all tests, so its lists are cleared before each one.
 */
package com.gs.watchface.weather11

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    /**
     * Created on first use, so a test can set phone state before the service exists. JUnit builds
     * a new instance for each test, so each test gets its own service.
     */
    private val service by lazy { service() }
    private val messages get() = toCompanion.map { it.getStringExtra("message") }

    @Before
    fun noWatch() {
        Wearable.nodes.clear()
        Wearable.sent.clear()
    }

    /**
     * Clears earlier sends, and single() fails unless the message produced exactly one reply to
     * the watch.
     */
    private fun ask(message: String): String {
        Wearable.sent.clear()
        service.fromWatch(message)
        return Wearable.sent.single().third
    }

    @Test
    fun relaysWatchMessagesOnItsPathToCompanion() {
        // A message on another path must not be relayed, so only the second call yields a
        // broadcast.
        service.fromWatch("weather", "/other")
        service.fromWatch("weather")
        val intent = toCompanion.single()
        assertEquals(ComponentName(COMPANION, "$COMPANION.receivers.WearOSMessageReceiver"), intent.component)
        assertEquals("weather", intent.getStringExtra("message"))
        assertEquals(app.packageName, intent.getStringExtra("packageName"))
        assertEquals("Weather 11 WearOS", intent.getStringExtra("watchfaceName"))
    }

    @Test
    fun startHandshakeForwardsVersionAndBattery() {
        phone("exempt")
        // The test expects two companion broadcasts, startService and then connect, each carrying
        // versionNumber 42 and watchBattery 87, and no reply to the watch.
        service.fromWatch("startService,42||87")
        assertEquals(listOf("startService", "connect"), messages)
        toCompanion.forEach {
            assertEquals(42L, it.getLongExtra("versionNumber", 0))
            assertEquals(87, it.getIntExtra("watchBattery", 0))
        }
        assertEquals(listOf<Any>(), Wearable.sent)
    }

    @Test
    fun startHandshakeWithoutExemptionAnswersBattery() {
        phone("battery=60")
        // Without the exemption, the watch gets the phone battery back instead, and only connect
        // reaches the companion.
        assertEquals("Battery: 60", ask("startService,42||87"))
        assertEquals(listOf("connect"), messages)
    }

    @Test
    fun notificationsReachCompanionOnlyWhenExempt() {
        service.fromWatch("Notification,rain")
        // Before the exemption, nothing goes to either the companion or the watch.
        assertEquals(listOf<Any>(), toCompanion + Wearable.sent)
        phone("exempt")
        service.fromWatch("Notification,rain")
        assertEquals(listOf("Notification,rain"), messages)
    }

    @Test
    fun answersPhoneBattery() {
        // Level 45 on scale 50 is expected to come back as 90.
        battery(45, 50)
        assertEquals("Battery: 90", ask("phoneBattery"))
    }

    @Test
    fun answersWhetherCompanionIsInstalled() {
        // No launcher activity is registered yet, so the answer is false.
        assertEquals("companionApp,false", ask("companionApp"))
        phone("installed")
        assertEquals("companionApp,true", ask("companionApp"))
    }

    @Test
    fun launchesCompanionOrItsStorePage() {
        // Not installed, so the store page for the package opens.
        service.fromWatch("launchCompanionApp")
        assertEquals(Uri.parse("market://details?id=com.gs.watchfaces"), shadowOf(app).nextStartedActivity.data)
        phone("installed")
        service.fromWatch("launchCompanionApp")
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, launch.action)
        assertEquals(COMPANION, launch.component?.packageName)
    }

    @Test
    fun answersWhetherLocationIsOn() {
        location(false)
        assertEquals("locationService,false", ask("locationService"))
        location(true)
        assertEquals("locationService,true", ask("locationService"))
    }

    @Test
    fun opensLocationSettings() {
        service.fromWatch("locationServiceOn")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun tellsConnectionChanges() {
        // Only w2 is nearby, so it alone gets startService. When w2 drops out, it gets
        // stopService. Neither change broadcasts to the companion, but an empty node set does.
        service.connected(listOf(Node("w2", true), Node("far", false)))
        service.connected(listOf(Node("far", false)))
        assertEquals(listOf("w2" to "startService", "w2" to "stopService"), Wearable.sent.map { it.first to it.third })
        service.connected(listOf())
        assertEquals(listOf("stopService"), messages)
    }

    @Test
    fun relaysCompanionMessagesToFirstNearbyNode() {
        // A far-only node receives nothing, and a null message is never relayed. Once w2 and w3
        // are nearby, only the first one, w2, gets the message.
        Wearable.nodes += Node("far", false)
        fromCompanion(null)
        fromCompanion("weather")
        assertEquals(listOf<Any>(), Wearable.sent)
        Wearable.nodes += listOf(Node("w2", true), Node("w3", true))
        fromCompanion("weather")
        assertEquals(listOf(Triple("w2", WearMessageService.PATH, "weather")), Wearable.sent)
    }
}

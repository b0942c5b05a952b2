/*
 * Listens for Wearable messages and capability changes. It relays watch requests to the companion
 * app by explicit broadcast and answers watch-face queries with messages on PATH.
 * onMessageReceived records the sender in nodeId and dispatches the text through executeMessages,
 * while onCapabilityChanged refreshes nodeId from the nearby nodes. Replies go out on background
 * threads to whatever nodeId holds at send time, so a reply is dropped until a message or
 * capability change has set it. Messages that carry data use the form "command,value||value".
 */
package com.gs.watchface.weather11

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

class WearMessageService : WearableListenerService() {

    companion object {
        const val PATH = "/gs/watchfaces"
    }

    /**
     * Holds the last sender or nearby node; both callbacks write it and sendMessageToWatchface
     * reads it.
     */
    private var nodeId : String? = null

    override fun onMessageReceived(messageEvent: MessageEvent) {
        Log.e("message direct", String(messageEvent.data))
        // Messages on any other path are only logged.
        if (messageEvent.path == PATH) {
            nodeId = messageEvent.sourceNodeId
            executeMessages(String(messageEvent.data))
        }
        super.onMessageReceived(messageEvent)
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        val connectedNodes: Set<Node> = capabilityInfo.nodes
        var activeConnection = false
        // With no nodes, the companion app is told to stop. Otherwise the watch face gets
        // startService only if some node is nearby, and the last nearby node in the set ends up in
        // nodeId.
        if (connectedNodes.isEmpty()) {
            sendMessageToCompanionApp("stopService")
        } else {
            for (node in connectedNodes) {
                if (node.isNearby) {
                    nodeId = node.id
                    activeConnection = true
                }
            }
            sendMessageToWatchface(if (activeConnection) "startService" else "stopService")
        }
        super.onCapabilityChanged(capabilityInfo)
    }

    private fun sendMessageToWatchface(message: String) {
        Log.e("sendMessageToWatchface", message)
        Thread {
            // nodeId is read when the thread runs, not when this method was called.
            if (nodeId != null) {
                Wearable.getMessageClient(this)
                    .sendMessage(nodeId!!, PATH, message.toByteArray())
            }
        }.start()
    }

    private fun sendMessageToCompanionApp(message: String) {
        // Only these two prefixes carry data; for example "connect,12||80" broadcasts message
        // "connect" with versionNumber 12 and watchBattery 80.
        val containsData = message.startsWith("startService,") || message.startsWith("connect,")
        val intent = Intent().apply {
            putExtra("message", if (containsData) message.substringBefore(",") else message)
            putExtra("packageName", packageName)
            putExtra("watchfaceName", "${getString(R.string.app_name)} WearOS")
            if (containsData) {
                message.substringAfter(",").split("||").run {
                    println(this)
                    // A missing second field or non-numeric text throws here, and the exception is
                    // not caught in this method.
                    putExtra("versionNumber", this[0].toLong())
                    putExtra("watchBattery", this[1].toInt())
                }
            }
            // The explicit component plus FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach
            // that receiver even when its app is in the stopped state.
            component = ComponentName(
                "com.gs.watchfaces",
                "com.gs.watchfaces.receivers.WearOSMessageReceiver"
            )
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        }
        sendBroadcast(intent)
    }

    private fun executeMessages(message: String) {
        // These are substring checks, so data-bearing messages also land here. If the companion
        // package is exempt from battery optimizations, the message is forwarded. Otherwise a
        // notification is dropped and a startService request gets the phone battery level back.
        // For example, an exempt "startService,3||50" is broadcast once as startService and then
        // again as "connect,3||50".
        if (message.contains("startService") || message.contains("Notification,")) {
            if ((getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(
                    "com.gs.watchfaces"
                )
            ) {
                sendMessageToCompanionApp(message)
            } else if (message.contains("Notification,")) {
                return
            } else {
                sendMessageToWatchface(getBatteryLevel())
            }
            if (message.contains("startService")) {
                sendMessageToCompanionApp(message.replace("startService", "connect"))
            }
        } else when (message) {
            "phoneBattery" -> {
                sendMessageToWatchface(getBatteryLevel())
            }
            "companionApp" -> {
                sendMessageToWatchface("$message,${isCompanionInstalled()}")
            }
            "launchCompanionApp" -> {
                // Opens the companion app if it is installed, otherwise its store details page.
                val intent = if (isCompanionInstalled()) {
                    packageManager.getLaunchIntentForPackage("com.gs.watchfaces")
                } else {
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.gs.watchfaces")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                startActivity(intent)
            }
            "locationService" -> {
                sendMessageToWatchface("$message,${isLocationEnabled()}")
            }
            "locationServiceOn" -> {
                val locationServiceIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                locationServiceIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(locationServiceIntent)
            }
            else -> {
                // Unrecognised commands pass through unchanged to the companion app.
                sendMessageToCompanionApp(message)
            }
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // From API 28 the single location switch is read; older versions count location as on if
        // either the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    private fun getBatteryLevel(): String {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing.
        val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: 1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: 1
        // For example, level 45 with scale 50 gives "Battery: 90"; a null intent makes both values
        // 1, giving "Battery: 100".
        return "Battery: ${(level * 100 / scale.toFloat()).toInt()}"
    }

    private fun isCompanionInstalled(): Boolean =
        try {
            // Installation is detected only by whether this lookup throws NameNotFoundException.
            packageManager.getPackageInfo("com.gs.watchfaces", PackageManager.GET_META_DATA)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
}

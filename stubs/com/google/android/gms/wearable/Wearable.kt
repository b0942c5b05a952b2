// Stand-in for Play services' wearable link to the watch: a run sets the connected nodes, and each
// message sent is kept as (node, path, text) for the run to read.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.concurrent.CopyOnWriteArrayList

data class Node(val id: String, val isNearby: Boolean)

class MessageEvent(val sourceNodeId: String, val path: String, val data: ByteArray)

class CapabilityInfo(val nodes: Set<Node>)

object MessageClient {
    fun sendMessage(nodeId: String, path: String, data: ByteArray) {
        Wearable.sent += Triple(nodeId, path, String(data))
    }
}

object NodeClient {
    val connectedNodes get() = Task(Wearable.nodes.toList())
}

object Wearable {
    val nodes = CopyOnWriteArrayList<Node>()
    val sent = CopyOnWriteArrayList<Triple<String, String, String>>()

    fun getMessageClient(context: Context) = MessageClient

    fun getNodeClient(context: Context) = NodeClient
}

abstract class WearableListenerService : Service() {
    open fun onMessageReceived(messageEvent: MessageEvent) {}

    open fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {}

    override fun onBind(intent: Intent?) = null
}

/*
 * Forwards the string in a broadcast's "message" extra to a nearby connected Wear node, on the
 * path defined by WearMessageService. Finding the node blocks, so the lookup and the send run on a
 * new background thread. If no nearby node is found, or the lookup throws, nothing is sent.
 */
package com.gs.watchface.weather11

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable

class CompanionMessagesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a "message" extra are ignored.
        val message = intent.getStringExtra("message") ?: return
        Log.e("message companion", message)
        sendMessageToWatch(message, context)
    }

    private fun sendMessageToWatch(message: String, context: Context) =
        Thread {
            val nodeId = getNodeId(context)
            if (nodeId != null) {
                Wearable.getMessageClient(context)
                    .sendMessage(nodeId, WearMessageService.PATH, message.toByteArray())
            }
        }.start()

    private fun getNodeId(context: Context): String? {
        try {
            // Tasks.await blocks until the connected-node list arrives, and the first node flagged
            // nearby is returned.
            for (node in Tasks.await(Wearable.getNodeClient(context).connectedNodes)) {
                if (node.isNearby) {
                    return node.id
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }
}

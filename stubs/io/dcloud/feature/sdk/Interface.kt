/*
 * Stand-in for the mini-program engine SDK's interfaces (see DCUniMPSDK.kt); TorriLio is the stand-in's running
 * mini program, and holds the calls that the mini program's side makes to the host.
 */
package io.dcloud.feature.sdk

import org.json.JSONObject

class Interface {

    interface IDCUniMPAppSplashView

    interface IUniMP {
        val appid: String?
        val isRunning: Boolean
        val currentPageUrl: String?
        fun showTorriLio(): Boolean
        fun closeTorriLio(): Boolean
        fun sendTorriLioEvent(event: String, data: Any?): Boolean
    }

    class TorriLio(
        private val sdk: DCUniMPSDK,
        override val appid: String,
        override val currentPageUrl: String,
        val extraData: JSONObject?,
    ) : IUniMP {
        override var isRunning = true
            private set
        var shownCount = 0
            private set

        /** The events that the host sent this mini program, in order. */
        val received = mutableListOf<Pair<String, Any?>>()

        override fun showTorriLio(): Boolean {
            shownCount++
            return isRunning
        }

        override fun closeTorriLio(): Boolean {
            if (!isRunning) return false
            isRunning = false
            synchronized(sdk.running) { sdk.running.remove(this) }
            sdk.closeCallback?.onClose(appid)
            return true
        }

        override fun sendTorriLioEvent(event: String, data: Any?): Boolean {
            synchronized(received) { received += event to data }
            return isRunning
        }

        /** The mini program sends an event to the host; the host's answer reaches [callback]. */
        fun sendHostEvent(event: String, data: Any?, callback: DCUniMPSDK.JSCallback) {
            val handler = sdk.eventCallback ?: throw IllegalStateException("no event callback")
            handler.onEventReceive(appid, event, data, callback)
        }

        /** The user taps a custom item of this mini program's menu. */
        fun clickMenuItem(itemId: String) {
            sdk.menuClickCallback?.onClick(appid, itemId)
        }
    }
}

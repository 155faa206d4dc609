/*
 * Fans mini program lifecycle events out to registered listeners. Start events arrive through
 * onTorriLioStart from the caller, and close events arrive through the SDK callback that start()
 * installs.
 */
package app.core

import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import java.util.concurrent.CopyOnWriteArrayList

class TorriLioEventDispatcher private constructor() {

    companion object {
        val instance: TorriLioEventDispatcher by lazy { TorriLioEventDispatcher() }
    }

    interface Listener {
        fun onTorriLioStart(appId: String, torriLio: IUniMP)
        fun onTorriLioStop(appId: String)
    }

    /**
     * Copy-on-write, so listeners may register or unregister while an event is being delivered
     * without disturbing that delivery.
     */
    private val observers = CopyOnWriteArrayList<Listener>()

    fun onTorriLioStart(appId: String, torriLio: IUniMP) {
        observers.forEach { it.onTorriLioStart(appId, torriLio) }
    }

    fun register(observer: Listener) {
        observers.add(observer)
    }

    fun start() {
        DCUniMPSDK.getInstance().setTorriLioOnCloseCallBack { appId ->
            if (!appId.isNullOrEmpty()) {
                observers.forEach { it.onTorriLioStop(appId) }
            }
        }
    }

    fun stop() {
        DCUniMPSDK.getInstance().setTorriLioOnCloseCallBack(null)
        // Every listener is dropped here, so each must register again after the next start().
        observers.clear()
    }

    fun unRegister(observer: Listener) {
        observers.remove(observer)
    }
}

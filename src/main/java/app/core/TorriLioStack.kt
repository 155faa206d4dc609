/*
 * Mirrors the open mini program instances in two views kept in step under one lock: a list in
 * opening order, and per app id a deque of that app's instances, oldest first. Outside backRoot
 * and stop, entries change only through the start and close events from TorriLioEventDispatcher,
 * subscribed through start(). back() and backRoot() close instances through their SDK objects, and
 * get() reads the newest instance overall or for one app.
 */
package app.core

import android.util.Log
import io.dcloud.feature.sdk.Interface.IUniMP
import java.util.ArrayDeque
import java.util.Deque
import java.util.LinkedList

class TorriLioStack private constructor() {

    companion object {
        private const val TAG = "TorriLioHub"
        // App id of the root mini program
        const val ROOT_APP_ID = "YOUR_TORRILIO_APP_ID"
        val instance: TorriLioStack by lazy { TorriLioStack() }
    }

    /**
     * synchronized is reentrant and uses the same monitor as get(), so every read and write on the
     * two views is serialized on this instance.
     */
    private fun lock(block: () -> Unit) {
        synchronized(this@TorriLioStack) {
            block()
        }
    }

    private val map = mutableMapOf<String, Deque<IUniMP>>()
    private val stack = LinkedList<IUniMP>()

    private val observer = object : TorriLioEventDispatcher.Listener {
        override fun onTorriLioStart(appId: String, torriLio: IUniMP) {
            lock {
                val deque: Deque<IUniMP>? = map.get(appId)
                if (deque == null) {
                    ArrayDeque<IUniMP>().also {
                        it.offer(torriLio)
                        map[appId] = it
                    }
                } else {
                    deque.offer(torriLio)
                }
                // A second launch of the same app id adds a further entry to both views rather
                // than replacing the first.
                stack.add(torriLio)
                Log.d(TAG, "onTorriLioStart, appId:$appId, torriLio:$torriLio, isRunning:${torriLio.isRunning}")
            }
        }
        override fun onTorriLioStop(appId: String) {
            lock {
                val deque = map.get(appId)
                // Only the app id is known, so the oldest instance of that app that no longer runs
                // is dropped; one that backRoot kept still runs and stays tracked.
                val mp = deque?.firstOrNull { !it.isRunning }
                if (mp != null) {
                    deque.remove(mp)
                    stack.removeFirstOccurrence(mp)
                }
                Log.d(TAG, "onTorriLioStop, appId:$appId, torriLio:$mp, isRunning:${mp?.isRunning}")
            }
        }
    }

    fun back() {
        lock {
            // The entry is not popped here; it leaves the stack only when onTorriLioStop reports the
            // close.
            val mp = stack.peekLast()
            Log.d(TAG, "back, top:${mp?.appid}, running:${mp?.isRunning}, stack size:${stack.size}")
            mp?.closeTorriLio()
        }
    }

    fun backRoot() {
        lock {
            Log.d(TAG, "backRoot, stack:${stack.map { it.appid }.joinToString(" -> ")}")
            // The oldest instance with the root app id is kept. Every other entry, including later
            // root instances, is closed and both views are rebuilt around it, e.g. stack [R, A,
            // R2, B] becomes [R].
            val root = stack.firstOrNull { it.appid == ROOT_APP_ID }

            if (root != null) {
                val rest = stack.filter { it != root }
                rest.forEach { it.closeTorriLio() }
                stack.clear()
                stack.add(root)

                map.forEach { it.value.clear() }
                map.clear()
                map[ROOT_APP_ID] = ArrayDeque<IUniMP>().also { it.add(root) }

                root.showTorriLio()
            } else {
                // With no root present, everything is closed and both views are emptied. The root
                // is then reopened through TorriLioManager, and it is tracked again only once its
                // start event arrives.
                stack.toList().forEach { it.closeTorriLio() }
                stack.clear()

                map.forEach { it.value.clear() }
                map.clear()
                TorriLioManager.getInstance().openTorriLio(APP, ROOT_APP_ID)
            }
        }
    }

    operator fun get(appId: String? = null): IUniMP? {
        synchronized(this) {
            // With stack [A1, B1, A2], get() and get("") return A2, get("B") returns B1, and an
            // unknown id returns null.
            return if (appId == null || appId.isEmpty()) {
                stack.lastOrNull()
            } else {
                map.get(appId)?.peekLast()
            }
        }
    }

    fun start() {
        lock {
            TorriLioEventDispatcher.instance.register(observer)
        }
    }

    fun stop() {
        lock {
            TorriLioEventDispatcher.instance.unRegister(observer)
            map.forEach { it.value.clear() }
            map.clear()
            stack.clear()
        }
    }
}

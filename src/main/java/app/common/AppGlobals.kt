/*
 * Holds process-wide singletons: the Application assigned at startup, a lazy pool of eight
 * scheduled threads that WORKERS also exposes, Handlers for a dedicated background thread and the
 * main looper, and a helper that blocks the caller for a set time.
 */
package app.common

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Set by AppLifecycleImpl.onCreate; reading it before then throws.
 */
lateinit var APP: Application

val SES: ScheduledExecutorService by lazy {
    Executors.newScheduledThreadPool(8)
}

val WORKER: Handler by lazy {
    HandlerThread("worker").run {
        start()
        Handler(looper)
    }
}

val MAIN: Handler by lazy {
    Handler(Looper.getMainLooper())
}

val WORKERS: ExecutorService
    get() {
        return SES
    }

/**
 * Blocks the calling thread for the given time.
 */
fun await(time: Long, unit: TimeUnit = TimeUnit.MILLISECONDS) {
    // The lock and condition are local, so no other thread can signal them; the wait ends on
    // timeout, interruption or spurious wakeup.
    val lock = ReentrantLock()
    val condition = lock.newCondition()
    lock.lock()
    try {
        condition.await(time, unit)
    } finally {
        lock.unlock()
    }
}

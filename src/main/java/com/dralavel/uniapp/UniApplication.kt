/*
 * Forwards the application's two start-up calls to a fixed list of AppLifecycle objects, in list
 * order, each after the framework's own handling.
 */
package com.dralavel.uniapp

import android.app.Application
import android.content.Context
import app.common.AppLifecycle
import app.common.AppLifecycleImpl
import app.core.TorriLioApplicationDelegate

/**
 * Hands the application's start to every AppLifecycle, in order.
 */
class UniApplication : Application() {

    /**
     * AppLifecycleImpl always runs before TorriLioApplicationDelegate in both callbacks.
     */
    private val lifecycles: List<AppLifecycle> = listOf(AppLifecycleImpl(), TorriLioApplicationDelegate())

    /**
     * Android calls this before onCreate, so each lifecycle sees the base context first.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        lifecycles.forEach { it.attachBaseContext(base) }
    }

    override fun onCreate() {
        super.onCreate()
        lifecycles.forEach { it.onCreate(this) }
    }
}

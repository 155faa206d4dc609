/*
 * Scans the top level of external storage for readable files whose path ends in "wgt" and passes
 * them to installAppsFromFile; nothing is installed when none match.
 */
package com.dralavel.uniapp.services

import android.app.IntentService
import android.content.Intent
import android.os.Environment

import app.support.d
import app.support.e
import sdk.helper.installAppsFromFile

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class DiskInstallService() : IntentService("DiskInstallService") {
    private val ctx by lazy { applicationContext }
    private val status = AtomicInteger(0)
    override fun onHandleIntent(intent: Intent?) {
        // compareAndSet from 0 to 1 lets only one scan run at a time; the finally block resets the
        // status to 0, even after the early returns inside the try, so later intents can scan
        // again.
        if (this.status.compareAndSet(0, 1)) {
            try {
                val external = Environment.getExternalStorageDirectory() ?: return
                val wgts = external
                    .listFiles()
                    ?.filterTo(ArrayList<File>()) {
                        it.isFile && it.canRead() && it.absolutePath.endsWith("wgt", false)
                    }
                d(msg = "${wgts?.size} wgt in sdcard to be install")
                if (wgts.isNullOrEmpty()) {
                    return
                }
                installAppsFromFile(ctx, wgts)
            } catch (exception: Exception) {
                e(tr = exception)
            } finally {
                this.status.set(0)
            }
        }
    }
}

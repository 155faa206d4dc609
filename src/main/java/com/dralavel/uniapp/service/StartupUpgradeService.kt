/*
 * Runs on the IntentService worker thread and first waits until TorriLioStack reports the root app
 * as running. It then checks whether the dynamic config offers a newer Android build. If so, it
 * downloads the APK and starts UpdateTorriLioDialog with the file's local path. If no update is
 * found, or the check fails, it opens the root app in validate-only mode instead.
 */
package com.dralavel.uniapp.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

import app.common.downloadFromNetwork
import app.support.compareVersion
import app.util.versionName
import app.core.DynamicConfigManager
import app.core.TorriLioManager
import app.core.TorriLioStack
import app.dialog.UpdateTorriLioDialog

class StartupUpgradeService : IntentService("StartupUpgradeService") {
    companion object {
        private const val TAG = "StartUpUpdateService"
        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, StartupUpgradeService::class.java))
        }
    }

    private val ctx: Context get() = applicationContext

    /**
     * Returns true only after a newer version is found and its download finishes; every early exit
     * and any exception returns false, which makes the caller fall back to upgradeRoot.
     */
    private fun upgradeApp(): Boolean { return try {
        Log.d(TAG, "upgradeApp start")
        val config = dynamicConfigManager.getConfig()
        if (config == null || config.enable?.android != true) {
            Log.d(TAG, "upgradeApp enable?.android != true")
            return false
        }
        val version = ctx.versionName
        val latestVersion = config.`native`?.version?.android
        // a missing or unparsable version counts as "no update"
        val availableForUpdate = runCatching { compareVersion(latestVersion!!, version!!) > 0 }.getOrNull() == true
        if (availableForUpdate) {
            val url = config.`native`?.downloadUrl?.android
            if (url.isNullOrEmpty()) {
                Log.d(TAG, "upgradeApp download url is empty, $url")
                return false
            }
            val targetFile = System.currentTimeMillis().toString() + ".apk"
            Log.d(TAG, "upgradeApp start download, from $url to $targetFile")
            val file = downloadFromNetwork(url, fileName = targetFile)
            Log.d(TAG, "upgradeApp finish download, ${file.absolutePath}")
            // The copy sets localPath so the dialog gets the downloaded file, and the !! holds
            // because a non-empty url could only come from a non-null native section.
            UpdateTorriLioDialog.start(ctx, config.`native`!!.copy(localPath = file.absolutePath))
        } else {
            Log.d(TAG, "upgradeApp should not upgrade, local version:$version, latest version:$latestVersion")
        }
        availableForUpdate
    } catch (e: Exception) {
        Log.e(TAG, e.message, e)
        false
    } }

    private inline val hub: TorriLioStack get() = TorriLioStack.instance
    private inline val torriLioManager: TorriLioManager get() = TorriLioManager.getInstance()
    private fun upgradeRoot() {
        try {
            Log.d(TAG, "upgradeRoot start")
            torriLioManager.openTorriLio(appId = TorriLioStack.ROOT_APP_ID, justValidate = true)
        } catch (e: Exception) {
            Log.e(TAG, "检查升级 Root 小程序异常", e)
        }
    }

    private inline val dynamicConfigManager: DynamicConfigManager get() = DynamicConfigManager.getInstance()
    override fun onHandleIntent(intent: Intent?) {
        // Polls once a second with no timeout, so the worker thread stays here until the root app
        // is running.
        while (true) {
            if (hub.get(TorriLioStack.ROOT_APP_ID)?.isRunning != true) {
                Log.d(TAG, "wait for root app")
                Thread.sleep(1000)
                continue
            }
            break
        }
        Thread.sleep(1000)
        Log.d(TAG, "start checkout upgrade")
        if (!upgradeApp()) {
            upgradeRoot()
        }
    }
}

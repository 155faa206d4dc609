/*
 * Installs, lists, closes and removes mini-program packages through DCUniMPSDK, taking them from
 * assets, local files or URLs. Every install path ends in installAppsFromFile, which first
 * uninstalls the same app ids and then releases each package to the run path under its file name
 * without extension.
 */
package sdk.helper

import android.content.Context
import app.common.downloadWgt
import app.support.e
import app.util.write
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import java.io.File
import java.util.concurrent.CountDownLatch
import app.core.TorriLioStack

fun DCUniMPSDK.getAppVersionName(appId: String): String? {
    return getAppVersionInfo(appId)?.optString("name")
}

/**
 * Asset paths are built as dir/name; a null listing returns without installing.
 */
fun installAppsFromAssets(ctx: Context, dir: String) {
    val assetsList = ctx.assets.list(dir)?.map {
        "$dir/$it"
    } ?: return
    installAppsFromAssets(ctx, assetsList)
}

/**
 * With block set, a latch counts one per file, released either in the release callback or when the
 * release call throws, and the method waits for all of them.
 */
fun installAppsFromFile(ctx: Context, files: List<File>, delAfterInstall: Boolean = true, block: Boolean = false) {
    if (files.isEmpty()) {
        return
    }
    val sdk = DCUniMPSDK.getInstance()!!
    // Package demo.wgt maps to app id demo, so any installed copy is closed and deleted before
    // release.
    sdk.uninstallApps(ctx, files.map { it.nameWithoutExtension })
    val latch = if (block) {
        CountDownLatch(files.size)
    } else {
        null
    }
    files.forEach {
        try {
            val configuration = UniMPReleaseConfiguration()
            configuration.wgtPath = it.absolutePath
            sdk.releaseWgtToRunPath(it.nameWithoutExtension, configuration) { code, message ->
                try {
                    // Only code 1 counts as success, and the file is deleted only then.
                    if (code == 1) {
                        //success
                        if (delAfterInstall) {
                            it.delete()
                        }
                    } else {
                        e(tr = Exception("释放 wgt 失败，${it.absolutePath}，$message"))
                    }
                } finally {
                    latch?.countDown()
                }
            }
        } catch (e: Exception) {
            e(tr = e)
            latch?.countDown()
        }
    }
    latch?.await()
}

fun installAppsFromNetwork(ctx: Context, urls: List<String>) {
    // Each URL is downloaded and installed with blocking, so installs run one after another.
    urls.forEach { url ->
        installAppsFromFile(ctx, listOf(downloadWgt(url)), true, true)
    }
}

fun DCUniMPSDK.installedApps(ctx: Context): List<ProgramInfo> {
    val list = mutableListOf<ProgramInfo>()
    try {
        // A directory without version info is skipped; an exception ends the scan and the apps
        // found so far are returned.
        for (file in File(getAppBasePath(ctx)).listFiles().orEmpty()) {
            val appVersionInfo = getAppVersionInfo(file.name) ?: continue
            list += ProgramInfo(file.name, appVersionInfo.getString("name"), appVersionInfo.getString("code"))
        }
    } catch (e: Exception) {
    }
    return list
}

fun DCUniMPSDK.pullUp(ctx: Context) {
    TorriLioStack.instance.get()?.showTorriLio()
}

fun DCUniMPSDK.uninstallApps(ctx: Context, appIds: List<String>) {
    if (appIds.isEmpty()) {
        return
    }
    val basePath = File(getAppBasePath(ctx))
    appIds.forEach { appId ->
        try {
            TorriLioStack.instance.get(appId)?.closeTorriLio()
            File(basePath, appId).deleteRecursively()
        } catch (e: Exception) {
            e(tr = e)
        }
    }
}

fun installAppsFromAssets(ctx: Context, paths: List<String>) {
    val files = paths.mapTo(mutableListOf()) {
        val output = File(ctx.externalCacheDir, it.split("/").last())
        ctx.assets.open(it).use { assetsFileIS ->
            assetsFileIS.write(output)
        }
        output
    }
    installAppsFromFile(ctx, files, true)
}

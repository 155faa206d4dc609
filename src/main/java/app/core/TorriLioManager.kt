/*
 * Opens UniMP mini-programs by id after checking them against the remote config from
 * DynamicConfigManager. openTorriLio keeps the work off the main thread, and _openTorriLio,
 * holding this manager's lock, takes one of four paths: a not-found dialog, downloading and
 * installing a missing app, updating a stale one, or opening directly. Mandatory updates install
 * before opening, while optional ones download the wgt and show an update dialog. Each install is
 * tracked by a TaskManager job whose id goes to JobDialogFragment. openTorriLioUnChecked does the
 * SDK open and reports it to TorriLioEventDispatcher. Failures are logged and toasted rather than
 * thrown to the caller.
 */
package app.core

import android.content.Context
import android.os.Looper
import android.util.Log
import app.common.WORKER
import app.common.downloadWgt
import app.dialog.JobDialogFragment
import app.dialog.TorriLioNotFoundDialogFragment
import app.dialog.UpdateTorriLioDialog
import app.util.isMainThread
import app.util.toast
import cn.org.gdftu.matrix.uniapp.R
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import org.json.JSONObject
import sdk.helper.getAppVersionName
import sdk.helper.installAppsFromNetwork

class TorriLioManager private constructor() {
    companion object {
        private const val TAG = "TorriLioManager"

        private val instance: TorriLioManager = TorriLioManager()

        fun getInstance() = instance
    }

    private val ctx: Context get() = APP

    private val dynamicConfigManager: DynamicConfigManager get() = DynamicConfigManager.getInstance()

    private val jobManager: TaskManager get() = TaskManager.instance

    private val sdk: DCUniMPSDK get() = DCUniMPSDK.getInstance()

    private fun _openTorriLio(
        ctx: Context,
        appId: String,
        arguments: JSONObject? = null,
        redirectPath: String? = null,
        splashClz: Class<out IDCUniMPAppSplashView?>? = null,
        justValidate: Boolean = false
    ) {
        // The lock serialises opens, so a second call waits until the first call's download and
        // install finish.
        synchronized(this@TorriLioManager) {
            val config = try {
                dynamicConfigManager.getConfig()
            } catch (e: Exception) {
                // A config failure is reported with a network-error prefix and returns early,
                // without showing any dialog.
                val e = Exception("网络异常，请稍后重试...\n" + e.message, e)
                Log.e(TAG, e.message, e)
                toast(e.message)
                return
            }
            try {
                val app = config?.apps?.firstOrNull { it.appId == appId }
                if (app == null) {
                    Log.d(TAG, "openTorriLio app($appId) not found")
                    // The not-found dialog is suppressed only when validating the root app. For
                    // example, ROOT_APP_ID with justValidate=true stays silent, but any other app,
                    // or the root app without justValidate, shows the dialog.
                    if (appId != TorriLioStack.ROOT_APP_ID || !justValidate) {
                        TorriLioNotFoundDialogFragment.start(ctx)
                    }
                } else if (config.enable?.android == true && !sdk.isExistsApp(appId)) {
                    Log.d(TAG, "openTorriLio install $appId from ${app.downloadUrl}")
                    if (app.downloadUrl.isNullOrEmpty()) {
                        // The throw is caught by the outer catch and shown as a toast.
                        throw Exception("小程序($appId)的下载地址为空")
                    }
                    // The job is created before the dialog so the dialog can track it by id. Its
                    // result is set on both success and failure.
                    val job = jobManager.create()
                    try {
                        JobDialogFragment.start(ctx, job.id, ctx.getString(R.string.download_torrilio_hint))

                        installAppsFromNetwork(ctx, listOf(app.downloadUrl))
                        // After an install the app is opened even when justValidate is true.
                        openTorriLioUnChecked(ctx, appId, arguments, redirectPath, splashClz)

                        job.setResult()
                    } catch (e: Exception) {
                        job.setResult(e)
                    }
                } else {
                    val localVersion = sdk.getAppVersionName(appId)
                    // Versions are compared by string inequality, so any difference triggers an
                    // update. For example, local "1.2.0" against config "1.1.0" also counts as
                    // stale.
                    if (config.enable?.android == true && localVersion != app.version) {
                        Log.d(TAG, "openTorriLio($appId), local version($localVersion) != config version(${app.version}), " +
                            "install from ${app.downloadUrl} and open it")

                        if (app.downloadUrl.isNullOrEmpty()) {
                            throw Exception("小程序($appId)的下载地址为空")
                        }
                        // Only an explicit true is mandatory; null or false takes the optional
                        // path.
                        if (app.mandatory == true) {
                            val job = jobManager.create()
                            try {
                                JobDialogFragment.start(ctx, job.id, ctx.getString(R.string.update_torrilio_hint))
                                installAppsFromNetwork(ctx, listOf(app.downloadUrl))
                                openTorriLioUnChecked(ctx, appId, arguments, redirectPath, splashClz)

                                job.setResult()
                            } catch (e: Exception) {
                                job.setResult(e)
                            }
                        } else {
                            // The download runs synchronously on this thread while the lock is
                            // held. The dialog receives a copy of the app record carrying the
                            // local file path, and the app is not opened here.
                            val file = downloadWgt(app.downloadUrl)
                            UpdateTorriLioDialog.start(ctx, app.copy(localPath = file.absolutePath))
                        }
                    } else if (!justValidate) {
                        openTorriLioUnChecked(ctx, appId, arguments, redirectPath, splashClz)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                toast(e.message)
            }
        }
    }

    fun openTorriLio(
        ctx: Context = APP,
        appId: String,
        arguments: JSONObject? = null,
        redirectPath: String? = null,
        splashClz: Class<out IDCUniMPAppSplashView?>? = null,
        justValidate: Boolean = false
    ) {
        // Calls from the main thread are posted to WORKER. Calls from any other thread run inline
        // and block until the open or install completes.
        if (isMainThread()) {
            WORKER.post {
                _openTorriLio(
                    ctx = ctx,
                    appId = appId,
                    arguments = arguments,
                    redirectPath = redirectPath,
                    splashClz = splashClz,
                    justValidate = justValidate
                )
            }
        } else {
            _openTorriLio(
                ctx = ctx,
                appId = appId,
                arguments = arguments,
                redirectPath = redirectPath,
                splashClz = splashClz,
                justValidate = justValidate
            )
        }
    }

    fun openTorriLioUnChecked(
        ctx: Context,
        appId: String,
        arguments: JSONObject? = null,
        redirectPath: String? = null,
        splashClz: Class<out IDCUniMPAppSplashView?>? = null
    ) {
        // The open is wrapped in a lambda so it can either run inline or be posted.
        val task = {
            val configuration = UniMPOpenConfiguration()
            configuration.extraData = arguments
            configuration.redirectPath = redirectPath
            configuration.splashClass = splashClz
            val mp = sdk.openTorriLio(ctx, appId, configuration)!!

            TorriLioEventDispatcher.instance.onTorriLioStart(appId = appId, torriLio = mp)
            Unit
        }
        // 兼容宿主小程序中调用openTorriLioUnChecked，却又没有looper的场景
        if (Looper.myLooper() == null) {
            // A thread without a Looper hands the open to WORKER instead of running it directly.
            WORKER.post(task)
        } else {
            task()
        }
    }

    /**
     * start and stop do nothing; the delegate still calls them when restarting managers.
     */
    fun start() {}

    fun stop() {}
}

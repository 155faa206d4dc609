/*
 * A debug screen that wires buttons to mini-program tasks: scanning codes, installing bundles from
 * disk or assets, listing installed apps in a spinner and opening the chosen one, logging in
 * through WeChat, and showing the current user as JSON. Three buttons simulate an install, a
 * forced update and a normal update. They read the first app from DynamicConfigManager's cached
 * collection by reflection, change it, and then ask TorriLioManager to open it. Background work
 * runs on GlobalScope or WORKERS, and view updates are posted back to the main thread.
 */
package com.dralavel.uniapp.test

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.dralavel.base.BaseActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.common.WORKERS
import app.core.APP
import app.core.GSON
import app.core.WXAPI
import app.core.DynamicConfigManager
import app.core.TorriLioManager
import app.core.UserManager
import app.api.TorriLioCollection
import app.util.requestPermissionsCompat
import app.util.scanQrCode
import app.util.toast
import app.util.wxScan
import sdk.helper.ReflectFieldAccessor
import sdk.helper.installAppsFromAssets
import sdk.helper.installedApps
import sdk.helper.login
import sdk.helper.uninstallApps
import cn.org.gdftu.matrix.uniapp.R
import com.dralavel.uniapp.services.DiskInstallService
import io.dcloud.feature.sdk.DCUniMPSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestActivity : BaseActivity() {

    /**
     * This is a getter, so every access calls DCUniMPSDK.getInstance() again and nothing is stored
     * in the activity.
     */
    private val sdk: DCUniMPSDK
        get() = DCUniMPSDK.getInstance()
    val userManager: UserManager
        get() = UserManager.getInstance()

    /**
     * Built on first access, so registerApp runs only once for this activity instance.
     */
    private val wxapi by lazy {
        WXAPIFactory.createWXAPI(this, null).also {
            it.registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        findViewById<View>(R.id.wxScan).setOnClickListener {
            wxScan()
        }

        findViewById<View>(R.id.scan).setOnClickListener {
            scanQrCode { toast(it) }
        }
        findViewById<View>(R.id.diskInstall).setOnClickListener {
            startService(Intent(this, DiskInstallService::class.java))
        }
        findViewById<View>(R.id.refreshInstalledApps).setOnClickListener {
            refreshInstalledApps()
        }
        findViewById<View>(R.id.openApp).setOnClickListener {
            // The safe cast returns from the listener without doing anything when the spinner is
            // empty or has no selection, because selectedItem is then null.
            val appId = findViewById<Spinner>(R.id.installedApps).selectedItem as? String
                ?: return@setOnClickListener
            TorriLioManager.getInstance().openTorriLio(this@TestActivity, appId)
        }
        findViewById<Button>(R.id.loginByWx).setOnClickListener {
            WXAPI.login()
        }
        findViewById<View>(R.id.assetsInstall).setOnClickListener {
            WORKERS.submit { installAppsFromAssets(this, "bundles") }
        }

        findViewById<View>(R.id.updateUserInfo).setOnClickListener {
            // Runs off the main thread. If userManager.get() throws, the exception message is
            // shown in place of the JSON. The switch to Dispatchers.Main is needed because views
            // may only be changed on the UI thread.
            GlobalScope.launch {
                val text = try {
                    GSON.toJson(userManager.get())
                } catch (e: Exception) {
                    e.message
                }
                withContext(Dispatchers.Main) {
                    findViewById<TextView>(R.id.userInfo).text = text
                }
            }
        }

        findViewById<View>(R.id.openError).setOnClickListener {
            // Passes an app id made of four spaces, so openTorriLio receives an id with no visible
            // characters.
            TorriLioManager.getInstance().openTorriLio(this@TestActivity, "    ")
        }

        // Reads the private memoryCache field by reflection. Returns null when the cache is not a
        // TorriLioCollection, has no apps, or the list is empty.
        val firstApp = {
            val memoryField = DynamicConfigManager::class.java.getDeclaredField("memoryCache")
            memoryField.isAccessible = true
            (memoryField.get(DynamicConfigManager.getInstance()) as? TorriLioCollection)?.apps?.firstOrNull()
        }

        // 安装：先清空目标小程序本地数据，再打开
        findViewById<View>(R.id.installCase).setOnClickListener {
            // The reflective read in firstApp runs inside this coroutine, not on the click thread.
            GlobalScope.launch {
                val app = firstApp()
                val appId = app?.appId
                // isNullOrEmpty handles both cases: no first app, and a first app whose appId is
                // null or empty.
                if (appId.isNullOrEmpty()) {
                    runOnUiThread { toast("没有找到 app-update.json 里的第一个小程序") }
                    return@launch
                }
                // 模拟安装前，清空目标小程序本地数据
                sdk.uninstallApps(APP, listOf(appId))
                TorriLioManager.getInstance().openTorriLio(appId = appId)
            }
        }

        // 临时提高第一个小程序的版本号并设置强制更新标记，打开后恢复原值
        fun createInstalledCase(forceUpdate: Boolean) {
            // This is a local function, so it shares the firstApp lambda with the install case.
            GlobalScope.launch {
                val app = firstApp()
                if (app == null) {
                    runOnUiThread { toast("没有找到 app-update.json 里的第一个小程序") }
                    return@launch
                }
                val oldForceUpdate = app.mandatory
                val oldVersion = app.version

                try {
                    ReflectFieldAccessor.set(app, "mandatory", forceUpdate)
                    // Each dot-separated part is increased by one; for example, "1.2.9" becomes
                    // "2.3.10". A null version stays null. A part that is not a number throws
                    // NumberFormatException before openTorriLio is called.
                    ReflectFieldAccessor.set(app, "version", app.version?.split(".")?.map { p -> p.toInt() + 1 }?.joinToString("."))
                    // 模拟安装，或者更新
                    TorriLioManager.getInstance().openTorriLio(appId = app.appId!!)
                } finally {
                    // The finally block puts back the saved mandatory and version values whether
                    // opening succeeds or throws. The cached entry therefore keeps the bumped
                    // values only while this try block runs.
                    ReflectFieldAccessor.set(app, "mandatory", oldForceUpdate)
                    ReflectFieldAccessor.set(app, "version", oldVersion)
                }
            }
        }

        findViewById<View>(R.id.forceUpdateCase).setOnClickListener { createInstalledCase(true) }
        findViewById<View>(R.id.updateCase).setOnClickListener { createInstalledCase(false) }

        // Asks for read access to external storage with request code 1.
        requestPermissionsCompat(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)

        // Fills the spinner at startup, so the openApp button has choices without pressing refresh
        // first.
        refreshInstalledApps()
    }

    private fun refreshInstalledApps() {
        // A new adapter is built from the installedApps ids on every call, replacing the old one,
        // so the spinner's earlier selection is not kept.
        findViewById<Spinner>(R.id.installedApps).adapter = ArrayAdapter(
            this,
            R.layout.text_installed_app_spiner_item,
            sdk.installedApps(this).map { it.appId }
        )
    }

    companion object {
        private const val TAG = "TestActivity"
    }

}

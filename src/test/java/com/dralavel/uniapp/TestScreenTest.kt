/*
 * Presses the buttons of TestActivity under Robolectric and checks what each one reaches. These
 * include the host's menu items in a running mini-program, the list of installed apps, the install
 * and update cases, the not-found dialog, the saved user record, and the scan and login intents.
 * Each test builds a fresh activity with screen() and presses views by id through tap. It then
 * waits on toasts, started intents, dialogs or SDK state, because these effects arrive
 * asynchronously.
 */
package com.dralavel.uniapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import app.core.DynamicConfigManager
import app.core.TorriLioManager
import app.core.UserManager
import cn.org.gdftu.matrix.uniapp.R
import com.dralavel.base.activity.DialogContainerActivity
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.Prompt
import com.dralavel.uniapp.http.Prompts
import com.dralavel.uniapp.services.DiskInstallService
import com.dralavel.uniapp.test.TestActivity
import com.google.gson.JsonObject
import com.google.zxing.client.android.Intents
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

class TestScreenTest : AppTest() {
    private val sdk get() = DCUniMPSDK.getInstance()

    /**
     * setup takes the activity through create, start and resume, so its views and onCreate work
     * exist before any tap.
     */
    private fun screen(): TestActivity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

    private fun TestActivity.tap(id: Int) {
        // The !! fails the test at once if the layout has no view with that id.
        findViewById<View>(id)!!.performClick()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun menuItemsReachTheHost() {
        release("__UNI__M", "1.0.0")
        putConfig(App("__UNI__M", "1.0.0"))
        // redirectPath pages/me is what the hqdqym item is later expected to report.
        TorriLioManager.getInstance().openTorriLio(appId = "__UNI__M", redirectPath = "pages/me")
        waitForOpen("__UNI__M")
        val mp = running("__UNI__M")!!
        // The SDK's init config lists exactly three menu items, in this order.
        assertEquals(listOf("gy", "hqdqym", "gotoTestPage"), sdk.initConfig!!.menuActionSheetItems.map { it.id })

        // gotoTestPage starts TestActivity, gy toasts a text that includes the app version, and
        // hqdqym toasts the current page path.
        mp.clickMenuItem("gotoTestPage")
        startedIntent("the test screen") { it.component?.className == TestActivity::class.java.name }
        mp.clickMenuItem("gy")
        waitForToast("TorriLio 1.0.0")
        mp.clickMenuItem("hqdqym")
        waitForToast("pages/me")
    }

    @Test
    fun createAsksForStorageAndListsInstalledApps() {
        release("__UNI__N", "1.0.0")
        val screen = screen()
        // Building the screen requests READ_EXTERNAL_STORAGE.
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        val spinner = screen.findViewById<Spinner>(R.id.installedApps)!!
        assertEquals(listOf("__UNI__N"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        // An app installed after the screen is built appears only after a refresh.
        release("__UNI__O", "1.0.0")
        screen.tap(R.id.refreshInstalledApps)
        assertEquals(2, spinner.count)
        // The entry is selected by id rather than by position, because the order of the two
        // entries is not checked.
        spinner.setSelection((0 until 2).first { spinner.getItemAtPosition(it) == "__UNI__O" })
        // openApp opens the selected app once the config lists it.
        putConfig(App("__UNI__O", "1.0.0"))
        screen.tap(R.id.openApp)
        waitForOpen("__UNI__O")
    }

    @Test
    fun installButtons() {
        val screen = screen()
        // assetsInstall installs the bundled __UNI__DEMO0001.
        screen.tap(R.id.assetsInstall)
        waitUntil("the bundled app") { sdk.isExistsApp("__UNI__DEMO0001") }

        // diskInstall only starts DiskInstallService; the release work happens in that service.
        screen.tap(R.id.diskInstall)
        assertEquals(DiskInstallService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        val url = serve(mapOf("/__UNI__P.wgt" to wgt("__UNI__P", "1.0.0"))).url("/__UNI__P.wgt").toString()
        release("__UNI__P", "0.1.0")
        putConfig(App("__UNI__P", "1.0.0", url))
        // installCase updates the config's first app from 0.1.0 to the served 1.0.0 and opens it;
        // the version is read from the SDK's version info.
        screen.tap(R.id.installCase)
        waitForOpen("__UNI__P")
        assertEquals("1.0.0", sdk.getAppVersionInfo("__UNI__P")!!.getString("name"))
    }

    @Test
    fun updateCasesRaiseTheFirstAppThenRestoreIt() {
        val gate = CountDownLatch(1)
        val url = serve(mapOf("/__UNI__Q.wgt" to wgt("__UNI__Q", "1.0.0")), gate).url("/__UNI__Q.wgt").toString()
        release("__UNI__Q", "1.0.0")
        val prompts = Prompts("en", mapOf("en" to Prompt(content = "Update?", confirm = "OK")))
        putConfig(App("__UNI__Q", "1.0.0", url, mandatory = false, prompts = prompts))
        // Keeps a reference to the first config entry. The case buttons change this same object
        // and are expected to put its values back.
        val first = DynamicConfigManager.getInstance().getConfig()!!.apps!!.first()
        val screen = screen()

        // The config says optional 1.0.0, yet the mandatory update hint appears, so the case
        // changes the entry while it runs. After the gate opens, the entry must be back to not
        // mandatory and 1.0.0.
        screen.tap(R.id.forceUpdateCase)
        started(DialogContainerActivity::class.java)
        assertEquals(app.getString(R.string.update_torrilio_hint), dialogMessage())
        gate.countDown()
        waitUntil("the restored config") { first.mandatory == false && first.version == "1.0.0" }

        // updateCase shows the optional prompt's content and then restores the version.
        screen.tap(R.id.updateCase)
        started(DialogContainerActivity::class.java)
        assertEquals("Update?", dialogMessage())
        waitUntil("the restored config") { first.version == "1.0.0" }
    }

    @Test
    fun caseButtonsWithoutAFirstAppSaySo() {
        putConfig()
        val screen = screen()
        screen.tap(R.id.installCase)
        screen.tap(R.id.updateCase)
        // With no apps in the config, both buttons toast; the later toast is the one checked.
        waitUntil("two hints") { ShadowToast.shownToastCount() == 2 }
        assertEquals("没有找到 app-update.json 里的第一个小程序", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openErrorShowsNotFound() {
        putConfig()
        screen().tap(R.id.openError)
        started(DialogContainerActivity::class.java)
        assertEquals(app.getString(R.string.torrilio_not_found), dialogMessage())
    }

    @Test
    fun userInfoShowsTheRecordOrTheError() {
        val screen = screen()
        // The saved JsonObject is shown as its JSON text.
        UserManager.getInstance().save(JsonObject().apply { addProperty("token", "tk") })
        screen.tap(R.id.updateUserInfo)
        val userInfo = screen.findViewById<TextView>(R.id.userInfo)!!
        waitUntil("the record") { userInfo.text.toString() == """{"token":"tk"}""" }

        // After UserManager.stop, the refresh is expected to show an error text instead of the
        // record.
        UserManager.getInstance().stop()
        screen.tap(R.id.updateUserInfo)
        waitUntil("the error") { userInfo.text.contains("api.example") }
    }

    @Test
    fun weChatAndQrScanning() {
        val screen = screen()
        // Before installWeChat, wxScan only toasts.
        screen.tap(R.id.wxScan)
        waitUntil("the missing WeChat toast") { ShadowToast.shownToastCount() > 0 }

        installWeChat()
        // Once that package is installed, both wxScan and loginByWx start activities inside it.
        screen.tap(R.id.wxScan)
        startedIntent("WeChat's scanner") { it.component?.packageName == "com.tencent.mm" }
        screen.tap(R.id.loginByWx)
        startedIntent("WeChat's login") { it.component?.packageName == "com.tencent.mm" }

        // scan starts the ZXing CaptureActivity for a result; returning RESULT_OK with the
        // Intents.Scan.RESULT extra is expected to toast the scanned text.
        screen.tap(R.id.scan)
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component?.className)
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hello"))
        waitForToast("hello")
    }
}

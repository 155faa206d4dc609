/*
 * Runs the flow for opening mini-programs under Robolectric. Each test sets a config with
 * putConfig and installs packages with release, or serves them from a local server. It then calls
 * TorriLioManager.openTorriLio and checks the AlertDialog shown in DialogContainerActivity, the
 * toasts, the stack of running apps and the version DCUniMPSDK reports. Where a dialog must be
 * read while its download is pending, a CountDownLatch goes to serve and is counted down only
 * after the check. Only then do the tests wait for the app to open and the container to finish.
 * The last tests drive StartupUpgradeService and DiskInstallService, and round-trip the config
 * types through a Parcel.
 */
package com.dralavel.uniapp

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.matchPrompt
import app.common.WORKER
import app.core.LanguageStore
import app.core.TorriLioManager
import app.core.TorriLioStack
import cn.org.gdftu.matrix.uniapp.R
import com.dralavel.base.activity.DialogContainerActivity
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.http.DownloadURL
import com.dralavel.uniapp.http.Mandatory
import com.dralavel.uniapp.http.Native
import com.dralavel.uniapp.http.Prompt
import com.dralavel.uniapp.http.Prompts
import com.dralavel.uniapp.http.Version
import com.dralavel.uniapp.service.StartupUpgradeService
import com.dralavel.uniapp.services.DiskInstallService
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdk.helper.getAppVersionName
import java.io.File
import java.util.concurrent.CountDownLatch

class MiniProgramTest : AppTest() {
    private val root = TorriLioStack.ROOT_APP_ID
    /**
     * manager and sdk are getters, not stored values, so each use fetches the current singleton
     * instead of one captured when the test object was built.
     */
    private val manager get() = TorriLioManager.getInstance()
    private val sdk get() = DCUniMPSDK.getInstance()

    /**
     * The cast fails the test if no dialog has been shown yet, because a null cannot be cast to
     * the non-null AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Calling toString on a null text gives the string "null" instead of throwing, so a missing
     * message view shows up as an assertion mismatch.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)?.text.toString()
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        // The dialog's button handling runs through the main looper, so idling it makes the
        // click's effects happen before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Blocks until the app is open, so later steps see it in the running list and on the stack.
     */
    private fun open(appId: String) {
        manager.openTorriLio(appId = appId)
        waitForOpen(appId)
    }

    @Test
    fun unknownAppShowsNotFoundWhoseOkGoesBackToTheRoot() {
        putConfig()
        // With an empty config, a validate-only open of the root is expected to start no activity.
        manager.openTorriLio(appId = root, justValidate = true)
        // The latch is counted down by a task posted to WORKER after the open call, so the
        // no-activity check is made only once the worker has reached that task.
        val done = CountDownLatch(1)
        WORKER.post { done.countDown() }
        waitUntil("the worker") { done.count == 0L }
        assertNull(shadowOf(app).nextStartedActivity)

        // Once the root is installed and listed, an id missing from the config gets the not-found
        // dialog, and its OK button is expected to open the root.
        release(root, "1.0.0")
        putConfig(App(root, "1.0.0"))
        manager.openTorriLio(appId = "__UNI__MISSING")
        val container = started(DialogContainerActivity::class.java)
        assertEquals(app.getString(R.string.torrilio_not_found), message())
        click(DialogInterface.BUTTON_POSITIVE)
        waitForOpen(root)
        waitUntil("the dialog to close") { container.isFinishing }
    }

    @Test
    fun missingOrMandatoryAppsDownloadBehindTheJobDialog() {
        // The loop has two passes. With nothing installed the dialog shows download_torrilio_hint;
        // with 1.0.0 installed against a mandatory 2.0.0 it shows update_torrilio_hint.
        for ((installed, hint) in listOf(null to R.string.download_torrilio_hint, "1.0.0" to R.string.update_torrilio_hint)) {
            // On the second pass, the 2.0.0 left running by the first pass is closed before 1.0.0
            // is installed under it.
            installed?.let { running("__UNI__A")?.closeTorriLio(); release("__UNI__A", it) }
            val gate = CountDownLatch(1)
            // The gate holds the package back, so the hint can be read while the download is still
            // pending.
            val url = serve(mapOf("/__UNI__A.wgt" to wgt("__UNI__A", "2.0.0")), gate).url("/__UNI__A.wgt").toString()
            putConfig(App("__UNI__A", "2.0.0", url, mandatory = true))
            manager.openTorriLio(appId = "__UNI__A")
            val container = started(DialogContainerActivity::class.java)
            assertEquals(app.getString(hint), message())
            gate.countDown()
            waitForOpen("__UNI__A")
            waitUntil("the dialog to close") { container.isFinishing }
            // The installed version must now be the served 2.0.0 in both passes.
            assertEquals("2.0.0", sdk.getAppVersionName("__UNI__A"))
        }
    }

    @Test
    fun failedDownloadsAreToldToTheUser() {
        // An empty download URL fails before any dialog: only a toast appears, no activity starts
        // and nothing is running.
        putConfig(App("__UNI__B0", "1.0.0", ""))
        manager.openTorriLio(appId = "__UNI__B0")
        waitForToast("小程序(__UNI__B0)的下载地址为空")
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(running("__UNI__B0"))

        val gate = CountDownLatch(1)
        // The server has no paths, so the request for /__UNI__B.wgt fails; the toast embeds that
        // URL, and the container closes.
        val url = serve(emptyMap(), gate).url("/__UNI__B.wgt").toString()
        putConfig(App("__UNI__B", "1.0.0", url))
        manager.openTorriLio(appId = "__UNI__B")
        val container = started(DialogContainerActivity::class.java)
        gate.countDown()
        waitForToast("小程序下载失败（$url）")
        waitUntil("the dialog to close") { container.isFinishing }

        // Even with an older 0.9.0 installed and the update optional, the same failing URL is
        // expected to give the failure toast.
        putConfig(App("__UNI__B", "1.0.0", url, mandatory = false))
        release("__UNI__B", "0.9.0")
        manager.openTorriLio(appId = "__UNI__B")
        waitForToast("小程序下载失败（$url）")

        // An empty URL still gives the empty-address toast for an app that earlier attempts have
        // touched.
        putConfig(App("__UNI__B", "1.0.0", ""))
        manager.openTorriLio(appId = "__UNI__B")
        waitForToast("小程序(__UNI__B)的下载地址为空")
    }

    @Test
    fun optionalUpdateAsksInTheUsersLanguage() {
        release("__UNI__C", "1.0.0")
        val url = serve(mapOf("/__UNI__C.wgt" to wgt("__UNI__C", "2.0.0"))).url("/__UNI__C.wgt").toString()
        // Prompts take a fallback language and a map from language code to Prompt. The zh-CN entry
        // is used below because LanguageStore's language is set to zh-CN.
        val prompts = Prompts(
            "en", mapOf(
                "en" to Prompt("Update", "A new version", "Install", "Later", true),
                "zh-CN" to Prompt("更新", "有新版本", "安装", "以后", true),
            )
        )
        putConfig(App("__UNI__C", "2.0.0", url, mandatory = false, prompts = prompts))
        LanguageStore.instance.language = "zh-CN"

        manager.openTorriLio(appId = "__UNI__C")
        var container = started(DialogContainerActivity::class.java)
        assertEquals("有新版本", message())
        // The negative button finishes the container at once and keeps 1.0.0 installed.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(container.isFinishing)
        assertEquals("1.0.0", sdk.getAppVersionName("__UNI__C"))

        manager.openTorriLio(appId = "__UNI__C")
        container = started(DialogContainerActivity::class.java)
        // The positive button installs the served 2.0.0 and then opens the app.
        click(DialogInterface.BUTTON_POSITIVE)
        waitForOpen("__UNI__C")
        assertEquals("2.0.0", sdk.getAppVersionName("__UNI__C"))
        waitUntil("the dialog to close") { container.isFinishing }
    }

    @Test
    fun promptsMatchTheLanguageElseTheFallbackElseAny() {
        val zh = Prompt(content = "zh")
        val en = Prompt(content = "en")
        LanguageStore.instance.language = "zh-CN"
        // The choice order is: the current language (zh-CN) if present, else the fallback
        // language, else any entry; a null map gives null.
        assertEquals(zh, Prompts("en", mapOf("en" to en, "zh-CN" to zh)).matchPrompt)
        // zh-CN is absent, so the en fallback is picked over the unrelated fr entry.
        assertEquals(en, Prompts("en", mapOf("fr" to Prompt(), "en" to en)).matchPrompt)
        // The fallback de is also absent, so the only entry, en, is returned.
        assertEquals(en, Prompts("de", mapOf("en" to en)).matchPrompt)
        assertNull(Prompts("de", null).matchPrompt)
    }

    @Test
    fun theStackTracksOpenAppsAndGoesBack() {
        for (id in listOf(root, "__UNI__D", "__UNI__E")) release(id, "1.0.0")
        putConfig(App(root, "1.0.0"), App("__UNI__D", "1.0.0"), App("__UNI__E", "1.0.0"))
        // The apps are opened in the order root, D, E, which leaves E on top.
        for (id in listOf(root, "__UNI__D", "__UNI__E")) open(id)
        val stack = TorriLioStack.instance
        assertEquals("__UNI__E", stack.get()?.appid)

        // back closes the top app and leaves D as the top of the stack.
        stack.back()
        assertNull(running("__UNI__E"))
        assertEquals("__UNI__D", stack.get()?.appid)

        open("__UNI__E")
        val rootApp = running(root)!!
        // backRoot closes every app above the root, so only the root stays running, and the root
        // is expected to have been shown (shownCount above zero).
        stack.backRoot()
        assertEquals(listOf(root), sdk.running.map { it.appid })
        assertEquals(rootApp, stack.get())
        assertTrue(rootApp.shownCount > 0)

        // Closing the root empties the stack, so get returns null.
        rootApp.closeTorriLio()
        assertNull(stack.get())
    }

    @Test
    fun startupUpgradeOffersANewerApk() {
        val url = serve(mapOf("/app.apk" to "apk".toByteArray())).url("/app.apk").toString()
        release(root, "1.0.0")
        val prompt = Prompts("en", mapOf("en" to Prompt("New", "A new app", "Install", null, false)))
        // The native config offers APK version 1.0.1 with its own download URL and a prompt whose
        // cancel text is null.
        putConfig(App(root, "1.0.0"), native = Native(Version(android = "1.0.1"), downloadUrl = DownloadURL(android = url), prompts = prompt))
        open(root)

        Robolectric.buildService(StartupUpgradeService::class.java).create().startCommand(0, 1)
        started(DialogContainerActivity::class.java)
        assertEquals("A new app", message())
        // With no cancel text in the prompt, the negative button is expected to be hidden.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        click(DialogInterface.BUTTON_POSITIVE)
        // Confirming downloads the APK and starts ACTION_INSTALL_PACKAGE with a URI from the app's
        // file provider. The digits-only file name matches what downloadFromNetwork produces when
        // it is given no name.
        val install = startedIntent("the install intent") { it.action == Intent.ACTION_INSTALL_PACKAGE }
        assertEquals("cn.org.gdftu.matrix.uniapp.fileprovider", install.data?.authority)
        assertTrue(install.data!!.path!!.matches(Regex("/download/\\d+\\.apk")))
    }

    @Test
    fun startupUpgradeValidatesTheRootWhenTheApkIsCurrent() {
        release(root, "1.0.0")
        putConfig(App(root, "1.0.0"))
        open(root)
        val gate = CountDownLatch(1)
        val url = serve(mapOf("/$root.wgt" to wgt(root, "2.0.0")), gate).url("/$root.wgt").toString()
        // The native version here is 1.0.0, so no APK is offered; the service instead checks the
        // root against a config in which a mandatory 2.0.0 brings up the update hint.
        putConfig(App(root, "2.0.0", url, mandatory = true), native = Native(Version(android = "1.0.0")))

        Robolectric.buildService(StartupUpgradeService::class.java).create().startCommand(0, 1)
        started(DialogContainerActivity::class.java)
        assertEquals(app.getString(R.string.update_torrilio_hint), message())
        gate.countDown()
        // Both conditions are waited for together, because the root must be reinstalled and also
        // running again.
        waitUntil("the updated root") { sdk.getAppVersionName(root) == "2.0.0" && running(root) != null }
    }

    @Test
    fun diskInstallReleasesEveryWgtOnExternalStorage() {
        val dir = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // The .txt file sits beside the package to check that a non-package file in the same
        // directory does not stop the .wgt from being released.
        File(dir, "__UNI__F.wgt").writeBytes(wgt("__UNI__F", "3.1.0"))
        File(dir, "notes.txt").writeText("not a package")
        Robolectric.buildService(DiskInstallService::class.java).create().startCommand(0, 1)
        waitUntil("the released app") { sdk.getAppVersionName("__UNI__F") == "3.1.0" }
    }

    @Test
    fun configPartsSurviveTheDialogIntent() {
        val prompts = Prompts("en", mapOf("en" to Prompt("t", "c", "ok", "no", false)))
        val app = App("__UNI__G", "1.0.0", "http://127.0.0.1/g.wgt", true, prompts, "/tmp/g.wgt")
        val native = Native(Version("2.0.0", "1.0.1"), Mandatory(null, true), DownloadURL("i", "a"), "/tmp/a.apk", prompts)
        val parcel = Parcel.obtain()
        // Writing the bundle to a Parcel and reading it back forces real marshalling. Equality
        // afterwards shows that App and Native, with their nested Prompts, Version, Mandatory and
        // DownloadURL, keep every field.
        Bundle().apply { putParcelable("app", app); putParcelable("native", native) }.writeToParcel(parcel, 0)
        // Rewinds to the start; without this, readBundle would begin after the data just written.
        parcel.setDataPosition(0)
        val back = parcel.readBundle(javaClass.classLoader)!!
        assertEquals(app, back.getParcelable<App>("app"))
        assertEquals(native, back.getParcelable<Native>("native"))
    }
}

/*
 * Robolectric tests of the first start. They check that agreeing to the contract opens the root
 * mini program, that disagreeing closes the splash, and that the contract's links open their
 * pages.
 */
package com.dralavel.uniapp

import android.text.Spanned
import android.view.View
import android.widget.TextView
import app.core.SP
import app.core.TorriLioStack
import cn.org.gdftu.matrix.uniapp.R
import com.dralavel.uniapp.activity.SplashActivity
import com.dralavel.uniapp.activity.WebActivity
import com.dralavel.uniapp.http.App
import com.dralavel.uniapp.service.StartupUpgradeService
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdk.helper.isContractAccepted

class AppStartTest : AppTest() {

    /**
     * Reads the text of the content view in the most recently shown dialog, which is the contract.
     */
    private fun contractText(): Spanned =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content)!!.text as Spanned

    @Test
    fun agreeingToTheContractOpensTheRootMiniProgram() {
        // The root package and its config are put in place so that opening the root can succeed.
        release(TorriLioStack.ROOT_APP_ID, "1.0.0")
        putConfig(App(appId = TorriLioStack.ROOT_APP_ID, version = "1.0.0"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertTrue(contractText().endsWith("《服务协议》和《隐私政策》"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.agree)!!.performClick()

        assertTrue(SP.isContractAccepted)
        // Agreeing also records consent in UMConfigure.
        assertEquals(true, UMConfigure.policyGranted)
        waitForOpen(TorriLioStack.ROOT_APP_ID)
        assertTrue(splash.isFinishing)
        // The splash is finishing and StartupUpgradeService is the next service started.
        assertEquals(StartupUpgradeService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // A later start skips the contract.
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With the contract stored as accepted, a second splash finishes without showing a dialog.
        assertTrue(again.isFinishing)
    }

    @Test
    fun disagreeingClosesTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.disagree)!!.performClick()
        assertTrue(splash.isFinishing)
        assertFalse(SP.isContractAccepted)
    }

    @Test
    fun contractLinksOpenTheirPages() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val text = contractText()
        val spans = text.getSpans(0, text.length, WebActivity.LinkSpan::class.java).sortedBy { text.getSpanStart(it) }
        val n = text.length
        // The text ends with 13 characters: 《服务协议》, 和, 《隐私政策》. The first link spans n-13 to n-8
        // and the second n-6 to n-1. Each covers five characters, including the opening bracket
        // but not the closing one.
        assertEquals(listOf(n - 13 to n - 8, n - 6 to n - 1), spans.map { text.getSpanStart(it) to text.getSpanEnd(it) })
        assertEquals("《服务协议", text.substring(n - 13, n - 8))
        assertEquals("《隐私政策", text.substring(n - 6, n - 1))

        // Clicking the second link, the privacy policy, starts WebActivity.
        spans[1].onClick(View(app))
        val web = started(WebActivity::class.java)
        // The loaded URL is read from the WebView, the first child of the activity's content view.
        assertEquals("https://docs.example/privacy-policy.html", shadowOf(web.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView }).lastLoadedUrl)
    }
}

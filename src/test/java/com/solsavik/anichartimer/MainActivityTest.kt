/*
 * Robolectric tests that drive MainActivity through its WebView setup, banner sizing, the
 * JavaScript bridge registered as "Android", back-key handling, lifecycle calls into the page and
 * the page's JavaScript dialogs. Most tests build the activity with start(), reach it through
 * helpers that read the WebView shadow or a private field, and call idle() so that work posted to
 * the main looper has run before they assert. The dialog tests share answer and receiver, which
 * JUnit creates afresh for each test, so answer starts null.
 */
package com.solsavik.anichartimer

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.*
import android.widget.EditText
import com.google.android.gms.ads.InterstitialAd
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Builds a controller from the package's launch intent without driving any lifecycle step, so
     * each test picks create() or setup().
     */
    private fun launch() = RuntimeEnvironment.getApplication().let {
        Robolectric.buildActivity(MainActivity::class.java, it.packageManager.getLaunchIntentForPackage(it.packageName))
    }

    private fun start() = launch().setup().get()

    /**
     * The interface registered as "Android" is the activity itself, so bridge calls act on the
     * same instance the test checks.
     */
    private fun bridge(activity: MainActivity) = shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity

    /**
     * Reads the private field by reflection, so renaming it in MainActivity breaks these tests.
     */
    private fun interstitial(activity: MainActivity) = MainActivity::class.java.getDeclaredField("mInterstitialAd")
        .apply { isAccessible = true }.get(activity) as InterstitialAd

    /**
     * Infix "and" binds tighter than "!=", so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keepsScreenOn(activity: MainActivity) = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launcherOpensMainActivityOnThePage() {
        // Only create() runs here, so no resume call has replaced the index page as the last
        // loaded URL.
        val webView = launch().create().get().webView
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccessFromFileURLs)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertTrue(shadowOf(webView).webChromeClient is AppWebViewClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MainActivity)
        assertEquals("file:///android_asset/dest/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.context.assets.open("dest/index.html").reader().readText().contains("var Application"))
    }

    /**
     * Converts pixels back to dp, e.g. 100 px minimum height at xhdpi density 2 gives 50 dp; the
     * ColorDrawable check shows loadAd ran.
     */
    private fun bannerHeightDp(): Float {
        val activity = start()
        idle()
        assertTrue(activity.adView.background is ColorDrawable)
        return activity.adView.minimumHeight / activity.resources.displayMetrics.density
    }

    /**
     * The heights 500, 800 and 360 dp pick the 50, 90 and 32 dp banner cases.
     */
    @Test @Config(qualifiers = "h500dp-xhdpi")
    fun bannerIs50dpAbove400dpAndLoadsAnAd() = assertEquals(50f, bannerHeightDp())

    @Test @Config(qualifiers = "h800dp")
    fun bannerIs90dpAbove720dp() = assertEquals(90f, bannerHeightDp())

    @Test @Config(qualifiers = "h360dp")
    fun bannerIs32dpOtherwise() = assertEquals(32f, bannerHeightDp())

    @Test
    fun timerShownThenDismissedShowsTheInterstitial() {
        val activity = start()
        // JavaScript interface calls arrive off the main thread, so this runs on a fresh thread
        // and idle() then runs whatever it posted.
        Thread { bridge(activity).timerDidShow() }.apply { start(); join() }
        idle()
        assertTrue(interstitial(activity).isLoaded() && keepsScreenOn(activity))
        // No idle() follows, so the assertions below need the dismissal applied inline.
        bridge(activity).timerDidDismiss()
        assertFalse(interstitial(activity).isLoaded() || keepsScreenOn(activity))
    }

    @Test
    fun timerDismissedBeforeTheAdLoadedLogsIt() {
        bridge(start()).timerDidDismiss()
        // The ad has not loaded at this point, and exactly one entry is expected under the tag
        // "TAG".
        assertEquals("The interstitial wasn't loaded yet.", ShadowLog.getLogsForTag("TAG").single().msg)
    }

    /**
     * Sends a full down/up pair and returns how many times the WebView was asked to go back.
     */
    private fun back(activity: MainActivity): Int {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        return shadowOf(activity.webView).goBackInvocations
    }

    @Test
    fun backStepsThroughHistory() {
        val activity = start()
        // Two entries give the WebView history to go back through, so the activity must not
        // finish.
        shadowOf(activity.webView).pushEntryToHistory("file:///a")
        shadowOf(activity.webView).pushEntryToHistory("file:///b")
        assertEquals(1, back(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithNoHistoryRunsTheActivitysBack() {
        val activity = start()
        assertEquals(0, back(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeAndPauseTellThePage() {
        val controller = launch().setup()
        val webView = controller.get().webView
        assertEquals("javascript:Application.didBecomeActive()", shadowOf(webView).lastLoadedUrl)
        controller.pause()
        assertEquals("javascript:Application.willResignActive()", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun exitMovesTheTaskBack() {
        val activity = start()
        bridge(activity).exitApplication()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun openUrlStartsAView() {
        val activity = start()
        bridge(activity).openURL("https://example.org/x")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/x", intent.dataString)
    }

    private var answer: JsResult? = null
    /**
     * The receiver stores the result once a dialog settles it; a null answer means nothing was
     * confirmed.
     */
    private val receiver = JsResult.ResultReceiver { answer = it }

    private fun dialog(ask: WebChromeClient.(WebView) -> Boolean): AlertDialog {
        val webView = start().webView
        // The client must return true, claiming the JavaScript dialog rather than leaving the
        // default.
        assertTrue(shadowOf(webView).webChromeClient.ask(webView))
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * Both the negative button and the back key must cancel the result.
     */
    private val closers = listOf<(AlertDialog) -> Unit>({ click(it, BUTTON_NEGATIVE) }, { it.onBackPressed() })

    /**
     * Asserts the result was cancelled and never delivered, then returns the dialog for further
     * checks.
     */
    private fun cancels(close: (AlertDialog) -> Unit, ask: WebChromeClient.(WebView, JsPromptResult) -> Boolean): AlertDialog {
        val result = JsPromptResult(receiver)
        val dialog = dialog { ask(it, result) }
        close(dialog)
        idle()
        assertTrue(shadowOf(result).wasCancelled())
        assertNull(answer)
        return dialog
    }

    @Test
    fun promptReturnsTheTypedText() {
        val dialog = dialog { onJsPrompt(it, "", "Name?", "Bob", JsPromptResult(receiver)) }
        assertEquals("Name?", shadowOf(dialog).title)
        val text = shadowOf(dialog).view as EditText
        assertEquals("Bob", text.text.toString())
        text.setText("Ann")
        click(dialog, BUTTON_POSITIVE)
        assertEquals("Ann", (answer as JsPromptResult).stringResult)
    }

    @Test
    fun promptCancelsByButtonAndBack() = closers.forEach { cancels(it) { v, r -> onJsPrompt(v, "", "Name?", "", r) } }

    @Test
    fun confirmTitlesTheFirstLineAndConfirms() {
        // The first line becomes the title and the second the message; the third line is not
        // checked.
        val dialog = dialog { onJsConfirm(it, "", "Stop?\nTimer ends\nmore", JsResult(receiver)) }
        assertEquals("Stop?", shadowOf(dialog).title)
        assertEquals("Timer ends", shadowOf(dialog).message)
        click(dialog, BUTTON_POSITIVE)
        assertNotNull(answer)
    }

    @Test
    fun confirmWithOneLineHasNoMessageAndCancelsByButtonAndBack() = closers.forEach {
        // With a single line there is nothing after the title, so the message stays empty.
        assertTrue(shadowOf(cancels(it) { v, r -> onJsConfirm(v, "", "Stop?", r) }).message.isNullOrEmpty())
    }
}

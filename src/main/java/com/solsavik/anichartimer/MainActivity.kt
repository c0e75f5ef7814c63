/*
 * Hosts a bundled web page in a WebView and links it to Android both ways. The page calls this
 * activity's methods through the "Android" object, and the activity calls the page's global
 * Application object on resume and pause. onCreate sizes the banner after the first layout, sets
 * up and loads the WebView, then starts the ads. The interstitial is loaded when the page reports
 * that a timer is shown and displayed when it reports the timer dismissed, and the screen stays on
 * between those two calls.
 */
package com.solsavik.anichartimer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Divides by the density and adds 0.5 before truncating, which rounds to the nearest value.
    // For example, 1920px at density 3.0 gives 640dp.
    private fun convertPxToDp(px: Int) : Int {
        val scale = resources.displayMetrics.density
        return ((px / scale) + 0.5).toInt()
    }

    private fun convertDpToPx(dp: Int) : Int{
        val scale = resources.displayMetrics.density
        return ((dp * scale) + 0.5).toInt()
    }

    // Assigned in onCreate, so the timer callbacks need onCreate to have run first.
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {

        // Layout
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The window height is still zero before the first layout, so it is measured in this
        // layout listener.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so the banner is sized only on the first layout pass and not on
                // every later one.
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                Log.d("layout","adjustBannerHeight")

                val screenHeightDp = convertPxToDp(window.decorView.height)
                // Heights above 720dp get 90dp, above 400dp get 50dp, and the rest 32dp. For
                // example, a 640dp screen gets a 50dp minimum height.
                if(screenHeightDp > 720) {
                    adView.minimumHeight = convertDpToPx(90)
                }
                else if(screenHeightDp > 400) {
                    adView.minimumHeight = convertDpToPx(50)
                }
                else {
                    adView.minimumHeight = convertDpToPx(32)
                }
            }
        })

        // Webview
        WebView.setWebContentsDebuggingEnabled(true)

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Exposes this activity's @JavascriptInterface methods to the page as window.Android.
        webView.addJavascriptInterface(this, "Android")
        webView.webChromeClient = AppWebViewClient()
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.loadUrl("file:///android_asset/dest/index.html")

        // Ads
        MobileAds.initialize(this) {}

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first steps through the page's history. Only when there is none left does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)

    }

    override fun onResume() {
        super.onResume()
        // This needs the loaded page to define a global Application object.
        webView.loadUrl("javascript:Application.didBecomeActive()")
    }

    override fun onPause() {
        super.onPause()
        webView.loadUrl("javascript:Application.willResignActive()")
    }

    @JavascriptInterface
    fun exitApplication() {
        // Moves the task to the background instead of finishing, so the activity and its WebView
        // are kept.
        moveTaskToBack(true)
    }

    @JavascriptInterface
    fun timerDidShow() {
        // Bridge methods are called on a WebView thread, so ad loading and window flag changes are
        // posted to the UI thread.
        runOnUiThread(object: Runnable {
            override fun run() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        })
    }

    @JavascriptInterface
    fun timerDidDismiss() {
        runOnUiThread(object: Runnable {
            override fun run() {
                // If the ad has not finished loading, nothing is shown. The next timerDidShow call
                // requests a new one.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show()
                }
                else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        })
    }

    @JavascriptInterface
    fun openURL(url: String) {
        // The system picks the app that handles ACTION_VIEW for the URL, such as a browser.
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }
}

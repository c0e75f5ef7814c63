// Stand-in for the view accessors that the Kotlin Android Extensions compiler plugin made for
// layout/activity_main.xml; no Kotlin compiler that Maven runs here loads that plugin.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import android.widget.LinearLayout
import com.google.android.gms.ads.AdView
import com.solsavik.anichartimer.R

val Activity.layout: LinearLayout get() = findViewById<LinearLayout>(R.id.layout)!!
val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!
val Activity.adView: AdView get() = findViewById<AdView>(R.id.adView)!!

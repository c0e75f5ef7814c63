// Stand-in for the Google Mobile Ads SDK, which only Google's Maven repository serves: the
// members MainActivity calls, with no network and no ads. A loaded banner is a solid colour.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) = setBackgroundColor(Color.GRAY)
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    private var loaded = false

    fun loadAd(request: AdRequest) {
        loaded = true
    }

    fun isLoaded() = loaded

    fun show() {
        loaded = false
    }
}

// Stand-in for the ad SDK that an app ships with the plugin: only what the injected code calls,
// typed as it passes it, so that Javassist can compile it. The SDK, which reads that data on a
// device, is not rebuilt here.
package com.fyber.fairbid.adtransparency.interceptors.vungle

object VungleInterceptor {
    fun processAd(advertisement: Any?, placement: Any?) {}
}

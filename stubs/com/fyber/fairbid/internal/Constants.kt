// Stand-in for the ad SDK that an app ships with the plugin: the ad types that the injected code
// names.
package com.fyber.fairbid.internal

class Constants {
    enum class AdType { REWARDED, INTERSTITIAL }
}

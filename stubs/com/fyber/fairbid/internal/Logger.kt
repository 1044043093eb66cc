// Stand-in for the ad SDK that an app ships with the plugin: only the members that the injected
// code names, so that Javassist can compile it. The SDK itself is not rebuilt here.
package com.fyber.fairbid.internal

object Logger {
    @JvmStatic
    fun isEnabled(): Boolean = true

    @JvmStatic
    fun trace(message: String, throwable: Throwable) {
        System.err.println("$message: $throwable")
    }
}

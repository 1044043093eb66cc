/*
 * Lists the networks the plugin handles, each with a mixed-case name and its lowercase form. Tests
 * enumerate values() to build the expected per-network InjectionStatus fields.
 */
package com.fyber.fairbid.plugin

/**
 * The ad networks whose SDKs the plugin injects. [tpnName] and [canonicalName] differ only in case,
 * so the name a user gives in failIfInjectionProblemWithNetwork matches both; [canonicalName] also
 * names the network's fields in InjectionStatus.
 */
enum class MediationNetwork(val tpnName: String, val canonicalName: String) {
    APPLOVIN("AppLovin", "applovin"),
    CHARTBOOST("Chartboost", "chartboost"),
    IRONSOURCE("IronSource", "ironsource"),
    MINTEGRAL("Mintegral", "mintegral"),
    UNITYADS("UnityAds", "unityads"),
    VUNGLE("Vungle", "vungle"),
    PANGLE("Pangle", "pangle"),
}

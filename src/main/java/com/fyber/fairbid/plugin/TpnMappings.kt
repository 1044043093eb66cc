/*
 * Maps a "group:name" key, built the same way in the plugin's resolution hook, to its network. The
 * version is left out, so every version of an artifact maps. Several keys may share one network,
 * and a key missing here makes that hook's getValue throw.
 */
package com.fyber.fairbid.plugin

/**
 * The "group:name" of each ad network SDK artifact, and its network. Mintegral ships its SDK as
 * several artifacts.
 */
object TpnMappings {
    val packageToTpn: Map<String, MediationNetwork> = mapOf(
        "com.applovin:applovin-sdk" to MediationNetwork.APPLOVIN,
        "com.chartboost:chartboost-sdk" to MediationNetwork.CHARTBOOST,
        "com.ironsource.sdk:mediationsdk" to MediationNetwork.IRONSOURCE,
        "com.mbridge.msdk.oversea:reward" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbbid" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:newinterstitial" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbbanner" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbnative" to MediationNetwork.MINTEGRAL,
        "com.unity3d.ads:unity-ads" to MediationNetwork.UNITYADS,
        "com.vungle:vungle-ads" to MediationNetwork.VUNGLE,
        "com.pangle.global:ads-sdk" to MediationNetwork.PANGLE,
    )
}

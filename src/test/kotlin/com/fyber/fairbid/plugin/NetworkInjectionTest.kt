/*
 * Builds each network's sample jars twice on the variant route through assertInjected. Every round
 * checks the raw class bytes of each listed class for an added method name or an interceptor
 * reference, and checks that InjectionStatus reports the network as injected. The last test shows
 * that a jar without its target class passes through byte for byte. It also shows that two
 * artifacts of one network with different versions clear that network's VersionMatch flag.
 */
package com.fyber.fairbid.plugin

import com.android.build.api.AndroidPluginVersion
import example.AppBuild
import example.classesIn
import example.injectionStatus
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Each network injects on jars shaped as its rules expect, in a first build and in the next one. */
class NetworkInjectionTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val jars by lazy { SdkJars(temp.newFolder()) }

    /**
     * Runs one build on AGP 7.4.2, which is the per-variant route, and returns its classes by
     * entry name.
     */
    private fun build(dependencies: List<String>) =
        classesIn(AppBuild(temp.newFolder(), AndroidPluginVersion(7, 4, 2)).build(dependencies))

    /** Each class of [injected] holds what its injection adds: a call's class, or a method's name. */
    private fun assertInjected(network: MediationNetwork, dependencies: List<String>, vararg injected: Pair<String, String>) {
        // The second build reads the jars that the first one injected in place, as the app's next build does.
        var inputs = dependencies
        repeat(2) {
            // Each round uses a new project folder, so only the inputs carry over from the first
            // round.
            val app = AppBuild(temp.newFolder(), AndroidPluginVersion(7, 4, 2))
            val classes = classesIn(app.build(inputs))
            injected.forEach { (className, added) ->
                val bytes = classes.getValue(className.replace('.', '/') + ".class")
                assertTrue("$className holds $added", String(bytes, Charsets.ISO_8859_1).contains(added))
            }
            assertEquals(true, injectionStatus(classes)[network.canonicalName])
            // Coordinates are kept and the path is swapped for the copy in this project's
            // repository. "com.example:library:1.0=/x.jar" becomes
            // "com.example:library:1.0=<buildDir>/repository/library-1.0.jar".
            inputs = inputs.map { it.substringBefore("=") }.map { coordinates ->
                val (_, name, version) = coordinates.split(":")
                "$coordinates=${File(app.project.buildDir, "repository/$name-$version.jar")}"
            }
        }
    }

    /**
     * The slash form is how a class reference appears in another class's constant pool, so the
     * byte scan can find it.
     */
    private fun interceptor(name: String) = "com/fyber/fairbid/adtransparency/interceptors/$name"

    @Test
    fun appLovinCapturesTheAdResponseInTheDispatcher() = assertInjected(
        MediationNetwork.APPLOVIN, listOf(jars.appLovin()),
        "com.applovin.impl.sdk.utils.n" to interceptor("applovin/AppLovinInterceptor"),
    )

    @Test
    fun chartboostHandsOverLoadParametersAfterShow() = assertInjected(
        MediationNetwork.CHARTBOOST, listOf(jars.chartboost()),
        "com.chartboost.sdk.ads.Interstitial" to interceptor("chartboost/ChartboostInterceptor"),
        "com.chartboost.sdk.ads.Rewarded" to interceptor("chartboost/ChartboostInterceptor"),
    )

    @Test
    fun ironSourceBridgesTheWebControllerAndMessageHandler() = assertInjected(
        MediationNetwork.IRONSOURCE, listOf(jars.ironSource()),
        "com.ironsource.sdk.controller.WebController" to interceptor("Interceptor\$LoadListener"),
        "com.ironsource.sdk.controller.WebController\$ViewClient" to "onPageFinished",
        "com.ironsource.sdk.controller.WebController\$ViewClient" to interceptor("ironsource/IronSourceInterceptor"),
        "com.ironsource.sdk.controller.WebController\$JSInterface" to interceptor("ironsource/IronSourceInterceptor"),
        "com.ironsource.sdk.controller.MessageHandler" to interceptor("ironsource/IronSourceInterceptor"),
    )

    @Test
    fun mintegralExposesTheCampaign() = assertInjected(
        MediationNetwork.MINTEGRAL, jars.mintegral(),
        "com.mbridge.msdk.reward.player.MBRewardVideoActivity" to "getCampaignEx",
    )

    @Test
    fun unityAdsCapturesWebViewEvents() = assertInjected(
        MediationNetwork.UNITYADS, listOf(jars.unityAds()),
        "com.unity3d.services.core.webview.WebViewApp" to interceptor("unityads/UnityAdsInterceptor"),
    )

    @Test
    fun vungleCapturesTheAdWhenThePageHasFinished() = assertInjected(
        MediationNetwork.VUNGLE, listOf(jars.vungle()),
        "com.vungle.ads.internal.ui.VungleWebClient" to interceptor("vungle/VungleInterceptor"),
    )

    @Test
    fun pangleAddsAccessorsAndCapturesShow() {
        // AdInfo is found by its fields and methods in order, or else by how many methods return each type.
        listOf(false, true).forEach { adInfoByCounts ->
            assertInjected(
                MediationNetwork.PANGLE, listOf(jars.pangle(adInfoByCounts)),
                "com.bytedance.sdk.openadsdk.core.model.AdInfo" to "getAds",
                "com.bytedance.sdk.openadsdk.core.model.AdInfo" to "getJson",
                "com.bytedance.sdk.openadsdk.core.model.AdCampaign" to "getAdSlot",
                "com.bytedance.sdk.openadsdk.core.bidding.BiddingInterstitialAd" to interceptor("pangle/PangleInterceptor"),
                "com.bytedance.sdk.openadsdk.core.bidding.BiddingRewardedAd" to interceptor("pangle/PangleInterceptor"),
            )
        }
    }

    @Test
    fun aJarWithoutItsTargetIsCopiedUnchangedAndVersionsMustMatch() {
        // This jar holds only an unrelated class, so its network has nothing to inject.
        val vungle = jars.vungle("7.1.1", jars.unrelatedClass("com.vungle.ads.Other"))
        // The two artifacts of one network come in different versions.
        val classes = build(listOf(vungle) + jars.mintegral("16.5.11", "16.5.21"))

        val other = "com/vungle/ads/Other.class"
        assertArrayEquals(classesIn(File(vungle.substringAfter("="))).getValue(other), classes.getValue(other))
        val status = injectionStatus(classes)
        // The first network stays uninjected; the second injects, but its versions do not match.
        assertEquals(false, status["vungle"])
        assertEquals(true, status["mintegral"])
        assertEquals(false, status["mintegralVersionMatch"])
    }
}

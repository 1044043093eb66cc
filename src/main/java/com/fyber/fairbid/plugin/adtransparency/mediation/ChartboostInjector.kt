/*
 * Hooks the show method of Chartboost's Rewarded and Interstitial ad classes so that load
 * parameters are reported when an ad is shown. ChartboostClassesIdentifier is called first, and
 * the injected source is built from its fieldToAccess values. For each class found in the jar,
 * code inserted after show passes the ad type, an app request and its ad unit to
 * ChartboostInterceptor.processLoadParamsOnShow. Missing classes are logged and skipped, and the
 * result holds zero to two classes.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.ChartboostClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.NotFoundException

/**
 * Chartboost injection implementation
 */
class ChartboostInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    override val network: MediationNetwork
        get() = MediationNetwork.CHARTBOOST

    /**
     * These are the same two names that listOfClasses pairs with ad types.
     */
    override val classesToTransform: Set<String>
        get() = setOf(rewardedClass, interstitialClass)

    @Throws(NotFoundException::class)
    override fun transform(pool: ClassPool, allClassesInJar: List<String>) =
        mutableListOf<CtClass>().apply {
            // The return value is ignored; the call runs before any injected text reads the
            // identifier's field names.
            ChartboostClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)

            // Each class is handled on its own, so a missing Rewarded still lets Interstitial be
            // injected. Only the first declared method named show is hooked, whatever its
            // parameters.
            listOfClasses.forEach { (expectedClass, adType) ->
                if (allClassesInJar.any { clazz -> clazz.contains(expectedClass) }) {
                    // Inject load params processing after the show method
                    val expectedCtClass: CtClass =
                        pool.get(expectedClass)

                    // Show method
                    val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
                        val expectedMethodName = "show"
                        expectedMethodName to ctClass.declaredMethods.firstOrNull { method ->
                            method.name == expectedMethodName
                        }
                    }
                    // The inserted code runs after show's body. With field names x, y and z,
                    // appRequest is "this.getApi().x.y" and adUnit is "this.getApi().x.y.z".
                    val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
                        val appRequest =
                            "this.getApi().${ChartboostClassesIdentifier.fieldToAccessAdSessionManager}.${ChartboostClassesIdentifier.fieldToAccessAppRequest}"
                        val adUnit =
                            "$appRequest.${ChartboostClassesIdentifier.fieldToAccessAdUnit}"
                        // Code to inject, spread over multiple lines
                        val codeToInject =
                            """
                    com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor.INSTANCE.processLoadParamsOnShow(
                    $adType,
                    $appRequest,
                    $adUnit);
                    """.trimIndent()
                        ctMethod.insertAfter(codeToInject.toJavassist())
                    }
                    val injected =
                        injectMethod(expectedCtClass, methodRetriever, injectBlock)
                    // Only injections that succeed are added to the result.
                    if (injected != null) {
                        add(injected)
                    }
                } else {
                    logger(
                        "$TAG - Cannot inject into class '$expectedClass' as it is not in the processed jar",
                        LogLevel.WARN
                    )
                }
            }
        }

    companion object {
        private const val interstitialClass: String = "com.chartboost.sdk.ads.Interstitial"
        private const val rewardedClass: String = "com.chartboost.sdk.ads.Rewarded"

            /**
             * The second element of each pair is the source text of a fully qualified constant,
             * spliced verbatim into the injected call as its first argument.
             */
            private val listOfClasses = listOf(
            rewardedClass to "com.fyber.fairbid.internal.Constants.AdType.REWARDED",
            interstitialClass to "com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL"
        )
    }
}

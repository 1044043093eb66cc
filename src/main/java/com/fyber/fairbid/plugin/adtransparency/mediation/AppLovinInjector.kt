/*
 * Hooks into AppLovin ad display by rewriting one dispatcher method in the jar being processed.
 * AppLovinClassesIdentifier supplies the dispatcher class name. A method is then chosen by its
 * name and its two parameter types, and code is inserted at its start that passes the ad's raw
 * full response to AppLovinInterceptor.processAd. transform returns the modified classes, which is
 * either none or one. networkFullyTransformed turns true only after that injection succeeds.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.AppLovinClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.NotFoundException

/**
 * AppLovin injection implementation
 */
class AppLovinInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    /**
     * ad events are processed entirely by injecting in the dispatcher class
     */
    private var networkFullyTransformed = false

    override val network: MediationNetwork
        get() = MediationNetwork.APPLOVIN

    /**
     * No fixed class names are listed, because transform works on whatever class the identifier
     * reports at runtime.
     */
    override val classesToTransform: Set<String>
        get() = emptySet()

    /**
     * Reads false until transform has injected successfully, so checking it before transform runs
     * always gives false.
     */
    override val isNetworkFullyTransformed: Boolean
        get() = networkFullyTransformed

    @Throws(NotFoundException::class)
    override fun transform(pool: ClassPool, allClassesInJar: List<String>) =
        mutableListOf<CtClass>().apply {
            // This name is used both for the presence check below and for pool.get, so the lookup
            // only happens when the check passes.
            val appLovinAdEventCallbackInvoker = AppLovinClassesIdentifier.identifyAdEventNotifierClassInJar(
                pool,
                allClassesInJar,
                logger
            )

            // Check if the dispatcher class is in the jar
            if (allClassesInJar.any { clazz -> clazz.contains(appLovinAdEventCallbackInvoker) }) {
                // Inject the ad processing call into the dispatcher method
                val adCallbackDispatcherCtClass: CtClass =
                    pool.get(appLovinAdEventCallbackInvoker)

                // Takes the first declared method named "a" whose exactly two parameters are
                // AppLovinAdDisplayListener then AppLovinAd. It returns that name paired with the
                // match, or with null when nothing fits.
                val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
                    val expectedMethodName = "a"
                    expectedMethodName to ctClass.declaredMethods.firstOrNull { method ->
                        method.name == expectedMethodName &&
                                method.parameterTypes.size == 2 &&
                                method.parameterTypes[0].name == "com.applovin.sdk.AppLovinAdDisplayListener"
                                && method.parameterTypes[1].name == "com.applovin.sdk.AppLovinAd"
                    }
                }
                // insertBefore makes the hook run before the method's own body. The instanceof
                // guard skips any ad of another type, so the cast inside cannot throw.
                val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
                    ctMethod.insertBefore(
                        """if (@2 instanceof com.applovin.impl.sdk.ad.AppLovinAdImpl) {
       com.applovin.impl.sdk.ad.AppLovinAdImpl castAd = (com.applovin.impl.sdk.ad.AppLovinAdImpl) @2;
       java.lang.String fullResponse = castAd.getRawFullResponse();
       com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.INSTANCE.processAd(fullResponse);
   }""".toJavassist()
                    )
                }
                val injected =
                    injectMethod(adCallbackDispatcherCtClass, methodRetriever, injectBlock)
                // A null result leaves the returned list empty and the flag false.
                if (injected != null) {
                    add(injected)
                    // No other ad events to inject in other classes
                    networkFullyTransformed = true
                }
            }
        }

}

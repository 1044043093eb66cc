/*
 * Inserts a call at the start of the Vungle web client's page-finished callback so an interceptor
 * receives its advertisement and placement. transform first checks the jar's class names, then
 * passes injectMethod a retriever that selects the target method and a block that adds the call. A
 * modified class, if returned, is collected. Otherwise a warning is logged and an empty list is
 * returned.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

class VungleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    override val network: MediationNetwork
        get() = MediationNetwork.VUNGLE

    override val classesToTransform: Set<String>
        get() = setOf(vungleWebClient)

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()
        // The transformation takes place only if the jar contains the webviewclient
        if (allClassesInJar.any { it.contains(vungleWebClient) }) {
            val expectedMethodNameForPageFinished = "onPageFinished"
            // Matches by name and two parameters; the second is checked only by simple name
            // "String", and the method is null when none matches.
            val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
                expectedMethodNameForPageFinished to ctClass.declaredMethods.firstOrNull {
                    it.name == expectedMethodNameForPageFinished
                            && it.parameterTypes.size == 2
                            && it.parameterTypes[0].name == "android.webkit.WebView"
                            && it.parameterTypes[1].simpleName == String::class.simpleName
                }
            }

            val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
                ctMethod.insertBefore(
                    "com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor.INSTANCE.processAd(advertisement, placement);".toJavassist()
                )
            }

            // ClassPool.get throws NotFoundException if the pool cannot resolve the class.
            val vungleWebClientCtClass = pool[vungleWebClient]
            injectMethod(vungleWebClientCtClass, methodRetriever, injectBlock)
                ?.let(modifiedClasses::add)
        } else {
            logger(
                "$TAG - Cannot inject - 'com.vungle.ads.internal.ui.VungleWebClient' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        return modifiedClasses
    }

    companion object {
        private const val vungleWebClient = "com.vungle.ads.internal.ui.VungleWebClient"
    }
}

/*
 * Adds event capture to Unity Ads web view classes. transform picks jar entries under the
 * com.unity3d.services.core.webview package, resolves each one in the pool and passes it to
 * transformOp. transformOp finds the first non-abstract method taking (Enum, Enum, Object[]) and
 * has injectMethod insert an interceptor call at its start. The network counts as fully
 * transformed once transformedClasses holds any name.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier

internal class UnityAdsInjector(logger: (String, LogLevel) -> Unit) : Injector(logger = logger) {
    override val network: MediationNetwork
        get() = MediationNetwork.UNITYADS
    override val classesToTransform: Set<String>
        get() = emptySet()
    override val isNetworkFullyTransformed: Boolean
        get() = transformedClasses.isNotEmpty()

    private fun transformOp(webViewAppClass: CtClass) : CtClass? {
        val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { klass ->
            val method = klass.declaredMethods.firstOrNull {
                it.parameterTypes.size == 3
                        && it.parameterTypes[0].name == "java.lang.Enum"
                        && it.parameterTypes[1].name == "java.lang.Enum"
                        && it.parameterTypes[2].name == "java.lang.Object[]"
                        && Modifier.isAbstract(it.modifiers).not()
            }
            method?.let { it.name to it } ?: ("dontlog" to null)
        }

        // In Javassist, @1, @2 and @3 stand for the method's first three arguments, so
        // captureEvent receives both enums and the Object[] as they were passed.
        val injectBlock: (CtMethod, CtClass) -> Unit = { m, _ ->
            m.insertBefore(
                """{
   com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.captureEvent(@1, @2, @3);
}""".toJavassist()
            )
        }

        return injectMethod(webViewAppClass, methodRetriever, injectBlock)
    }

    /**
     * Injects event capturing into the Unity Ads web view classes.
     */
    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {

        val modifiedClasses =  mutableListOf<CtClass>()

        // For example, "com.unity3d.services.core.webview.WebViewApp.class" becomes
        // "com.unity3d.services.core.webview.WebViewApp". An entry without ".class" is kept whole.
        val classesToTransform = allClassesInJar
            .filter { it.startsWith("com.unity3d.services.core.webview") }
            .map { it.substringBefore(".class") }

        for (klass in classesToTransform) {
            // Names that the pool cannot resolve are skipped instead of failing the whole pass.
            val webViewAppClass = pool.getOrNull(klass) ?: continue
            if (transformOp(webViewAppClass) != null) {
                modifiedClasses.add(webViewAppClass)
            }
        }

        // This only logs a warning; the list of modified classes is still returned, even when it
        // is empty.
        if (isNetworkFullyTransformed.not()) {
            logger("UnityAdsInjector - There are no transformed classes", LogLevel.WARN)
        }
        return modifiedClasses
    }
}

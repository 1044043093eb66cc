/*
 * Rewrites IronSource controller classes with Javassist so that page loads, interstitial shows and
 * JavaScript messages reach IronSourceInterceptor. transform scans the jar entries under
 * com.ironsource.sdk.controller. It sends classes that implement DownloadListener to
 * transformWebControllerRelatedClasses and all others to transformMessageHandler, then collects
 * the classes each returns. The web-controller path queues its edits as lambdas and runs them only
 * when enough hooks and a WebView field were found. The network counts as fully transformed only
 * when four distinct classes come back.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.atomic.AtomicBoolean
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

internal class IronSourceInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    override val network: MediationNetwork
        get() = MediationNetwork.IRONSOURCE

    override val classesToTransform: Set<String>
        get() = setOf()

    /**
     * Written at the end of each transform call and read through isNetworkFullyTransformed.
     */
    private val fullyTransformed = AtomicBoolean(false)

    override val isNetworkFullyTransformed: Boolean
        get() = fullyTransformed.get()

    private fun transformOp(transform: () -> CtClass?): CtClass? =
        transform()

    private fun transformWebControllerRelatedClasses(
        tentativeWebController: CtClass,
        pool: ClassPool
    ): Set<CtClass> {
        val webViewClientCtClass = pool["android.webkit.WebViewClient"]
        val transformOperations = mutableListOf<() -> CtClass?>()
        val transformedClasses = mutableSetOf<CtClass>()

        val webView = pool["android.webkit.WebView"]
        // This is the first declared field whose type is a WebView subclass. Its name is spliced
        // into both the constructor hook and the interstitial hook, and a null here cancels every
        // edit below.
        val webViewField = tentativeWebController.declaredFields.firstOrNull {
            it.type.subclassOf(webView)
        }

        // Each nested class takes one of two roles: a WebViewClient subclass contributes its
        // onPageFinished, and any other nested class contributes every method named
        // onShowInterstitialSuccess. Nothing is rewritten here; the operations are only queued.
        tentativeWebController.nestedClasses.forEach { innerClass ->
            if (innerClass.subclassOf(webViewClientCtClass)) {
                // expect this to be the WebViewClient
                val onPageFinished = innerClass.declaredMethods.firstOrNull { method ->
                    method.name == "onPageFinished"
                }
                if (onPageFinished != null) {
                    transformOperations.add {
                        transformOp {
                            onPageFinishedInjector(
                                onPageFinished,
                                innerClass,
                                this
                            )
                        }
                    }
                }
            } else {
                innerClass.declaredMethods.filter { method ->
                    method.name == "onShowInterstitialSuccess"
                }.forEach { method ->
                    transformOperations.add {
                        transformOp {
                            if (!method.wasAlreadyVisited()) {
                                // This is the inner class's field typed as the controller class
                                // itself, which the injected call uses to reach the controller's
                                // WebView.
                                val webControllerField =
                                    innerClass.fields.firstOrNull { it.type == tentativeWebController }
                                method.insertBefore(
                                    """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${innerClass.name}", "${method.name}", @1, ${webControllerField?.name}.${webViewField?.name});
                                }
                                """.trimIndent().toJavassist()
                                )
                                method.markSnooped()
                            } else {
                                logger(
                                    "$TAG - the ${method.name} was already injected",
                                    LogLevel.INFO
                                )
                            }
                            // The inner class is returned even when the method was already
                            // injected, so it still counts as transformed.
                            innerClass
                        }
                    }
                }
            }
        }

        // Edits run only if at least two operations were queued and a WebView field exists. For
        // example, one onPageFinished plus one onShowInterstitialSuccess gives two and proceeds,
        // while a lone onPageFinished leaves every class unchanged and returns an empty set.
        if (transformOperations.size >= 2 && webViewField != null) {
            tentativeWebController.declaredConstructors.forEach {
                if (!it.wasAlreadyVisited()) {
                    // Each constructor not yet marked gets, at its end, an addJavascriptInterface
                    // call that registers a LoadListener as FairBidBridge on the WebView field.
                    it.insertAfter(
                        """
                    {
                        this.${webViewField.name}.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                    }
                    """.trimIndent().toJavassist()
                    )
                    it.markSnooped()
                }
            }

            transformedClasses.add(tentativeWebController)
            transformOperations.forEach { operation ->
                operation()?.let {
                    transformedClasses.add(it)
                }
            }
        }
        return transformedClasses
    }

    private fun transformMessageHandler(ctClass: CtClass): CtClass? {
        var isThisTheMessageHandler = false

        // Every method named messageHandler gets a call that passes its first two arguments to
        // javascriptMessage. A class with such a method is returned even if all of them were
        // already marked, and a class without one returns null.
        ctClass.declaredMethods.filter {
            it.name == "messageHandler"
        }.forEach {
            if (!it.wasAlreadyVisited()) {
                it.insertBefore(
                    """
                {
                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("${ctClass.name}", "${it.name}", @1, @2);
                }
                """.trimIndent().toJavassist()
                )
                it.markSnooped()
            }
            isThisTheMessageHandler = true
        }

        return if (isThisTheMessageHandler) ctClass else null
    }

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableSetOf<CtClass>()

        val downloadListenerCtClass = pool["android.webkit.DownloadListener"]

        allClassesInJar.filter {
            it.startsWith("com.ironsource.sdk.controller")
        }.map {
            // Drops the .class suffix to get the name used for the pool lookup; a name without
            // that suffix stays unchanged.
            it.substringBefore(".class")
        }.forEach {
            val ctClass = pool[it]

            // Skips classes already collected, such as a nested class returned earlier by the
            // web-controller path, so they are not rewritten twice.
            if (modifiedClasses.contains(ctClass)) {
                return@forEach
            }

            if (ctClass.interfaces.contains(downloadListenerCtClass)) {
                modifiedClasses.addAll(transformWebControllerRelatedClasses(ctClass, pool))
            } else {
                transformMessageHandler(ctClass)?.let { cls ->
                    modifiedClasses.add(cls)
                }
            }
        }

        // Four counts as complete, for example the controller, its WebViewClient, one interstitial
        // inner class and one message-handler class. Any other count logs a warning, but the
        // modified classes are still returned.
        fullyTransformed.set(modifiedClasses.size == 4)
        if (!isNetworkFullyTransformed) {
            logger("$TAG - Not all classes were transformed", LogLevel.WARN)
        }

        return modifiedClasses.toList()
    }
}

/**
 * Hands the finished page, its WebView and URL, to the IronSource interceptor, once, and gives back
 * the web view client class.
 */
internal fun onPageFinishedInjector(method: CtMethod, innerClass: CtClass, injector: Injector): CtClass? =
    injector.injectMethod(innerClass, { method.name to method }) { ctMethod, _ ->
        ctMethod.insertBefore(
            """
            {
                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${innerClass.name}", "${ctMethod.name}", @1, @2);
            }
            """.trimIndent().toJavassist()
        )
    }

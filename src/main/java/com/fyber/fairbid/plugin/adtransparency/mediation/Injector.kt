/*
 * A subclass per network walks a jar's classes in transform and calls injectMethod or
 * injectNewMethod on each target. Those calls record the class in transformedClasses when they
 * succeed or when the work was already done. isNetworkFullyTransformed compares that record with
 * classesToTransform, so a class counts only after a call has gone through for it. The mark set by
 * markSnooped is what stops a second injection; when the mark is found, the frozen check is never
 * reached.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.ConcurrentHashMap
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.CtNewMethod

/**
 * The base of each network's injector. Jars may be processed in parallel, so what it collects is
 * kept in concurrent sets. A method injected before, as in a later build that reads a jar injected
 * in place by an earlier one, counts as transformed.
 */
abstract class Injector(val logger: (String, LogLevel) -> Unit) {
    /**
     * This is the concrete subclass's simple name, so the log lines of different networks can be
     * told apart.
     */
    val TAG: String = javaClass.simpleName

    abstract val network: MediationNetwork

    /** The classes that must all be transformed for the network to be fully injected. */
    abstract val classesToTransform: Set<String>

    /** The versions of the network's artifacts, collected when it has several. */
    val versions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The names of the classes transformed so far. */
    val transformedClasses: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * An empty classesToTransform makes this true at once, since containsAll of nothing holds.
     */
    open val isNetworkFullyTransformed: Boolean
        get() = transformedClasses.containsAll(classesToTransform)

    open val hasMultipleMavenEntries: Boolean
        get() = false

    abstract fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass>

    /**
     * Runs [injectBlock] once on the method that [methodRetriever] finds, and gives back the class,
     * or null when there is no such method or the class is frozen before it was injected. The
     * retriever also names the method for the log; "dontlog" keeps a missing method quiet.
     */
    fun injectMethod(
        ctClass: CtClass,
        methodRetriever: (CtClass) -> Pair<String, CtMethod?>,
        injectBlock: (CtMethod, CtClass) -> Unit,
    ): CtClass? {
        // The retriever gives back a name even when the method is null, so the warning can say
        // what was missing.
        val (methodName, method) = methodRetriever(ctClass)
        if (method == null) {
            if (methodName != "dontlog") {
                logger("$TAG - Cannot inject - method '$methodName' not found in ${ctClass.name}", LogLevel.WARN)
            }
            return null
        }
        // This check comes before the frozen check, so a frozen class whose method was already
        // injected is still counted and returned.
        if (method.wasAlreadyVisited()) {
            logger("$TAG - the $methodName was already injected", LogLevel.INFO)
        } else if (ctClass.isFrozen) {
            logger("$TAG - Cannot inject - '${ctClass.name}' is frozen", LogLevel.INFO)
            return null
        } else {
            injectBlock(method, ctClass)
            // The mark is set only after injectBlock returns. A block that throws leaves the
            // method unmarked and the class uncounted.
            method.markSnooped()
        }
        transformedClasses.add(ctClass.name)
        return ctClass
    }

    /**
     * Adds the method compiled from [source], unless a method of this class was injected before.
     */
    protected fun CtClass.injectNewMethod(source: String) {
        // The check spans every declared method. Once injectMethod has marked any method of this
        // class, this call adds nothing and only counts the class.
        if (declaredMethods.none { it.wasAlreadyVisited() }) {
            if (isFrozen) {
                // Unlike the already-injected case, a frozen class returns here without being
                // counted.
                return logger("$TAG - Cannot inject - '$name' is frozen", LogLevel.INFO)
            }
            addMethod(CtNewMethod.make(source, this).apply { markSnooped() })
        }
        transformedClasses.add(name)
    }
}

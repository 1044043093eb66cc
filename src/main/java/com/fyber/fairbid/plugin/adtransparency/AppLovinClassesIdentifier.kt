/*
 * Finds the AppLovin ad event notifier class among a jar's class names by loading candidates
 * through a Javassist ClassPool and testing each against a structural pattern, returning the first
 * match's name.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

object AppLovinClassesIdentifier {
     fun identifyAdEventNotifierClassInJar(pool:ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit): String {
        for (className in allClassesInJar) {
            try {
                if (className.contains("com.applovin.impl") || className.contains("com.applovin.impl.sdk.utils")) {
                    // The pool looks classes up by name, so the ".class" suffix is stripped first,
                    // turning "com.applovin.impl.a.class" into "com.applovin.impl.a".
                    val classNameWithoutExtension = className.removeSuffix(".class")
                    val expectedImpClass = pool.get(classNameWithoutExtension)
                    if (patternMatchForAdEventNotifierClass(expectedImpClass, logger)) {
                        return expectedImpClass.name
                    }
                }
            } catch (e: NotFoundException) {
                // A failure on one class is logged and the scan moves on to the next class.
                logger("Class not found: $className", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$className': ${e.message}", LogLevel.ERROR)
            }
        }
        // The result is never null, so callers must compare against this sentinel.
        return "Not Found"
    }

    // The notifier class is recognised by its first two fields being booleans and by having more than 49 methods.
    private fun patternMatchForAdEventNotifierClass(clazz: CtClass, logger: (String, LogLevel) -> Unit): Boolean {
        // The size check runs first so that reading fields 0 and 1 cannot go out of bounds.
        return clazz.declaredFields.size > 1 &&
                clazz.declaredFields[0].type.simpleName.contains("boolean") &&
                 clazz.declaredFields[1].type.simpleName.contains("boolean") &&
                (clazz.declaredMethods.size > 49)
    }
}

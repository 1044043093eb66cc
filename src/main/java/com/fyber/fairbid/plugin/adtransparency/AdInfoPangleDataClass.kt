/*
 * Uses Javassist method metadata to find the names of two methods on an ad info class. One returns
 * a List or ArrayList whose generic signature mentions the ad config manager's simple name. The
 * other is public and returns a type whose simple name contains "JSONObject". createInstance reads
 * the declared methods once and hands them to both searches. It returns a data class only when the
 * class name and both method names are found, so the two stored values are method names.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier

data class AdInfoPangleDataClass(
    val ctClassAdInfo: CtClass,
    val adInfoClassName: String,
    val fieldToAccessAdList: String,
    val fieldToAccessAdInfoJsonObject: String
) {
    companion object {
        fun createInstance(
            ctClassAdInfo: CtClass?,
            ctClassAdConfigManager: CtClass?,
            logger: (msg: String, logLevel: LogLevel) -> Unit
        ): AdInfoPangleDataClass? {
            val adInfoClassMethods = ctClassAdInfo?.declaredMethods
            // Only the simple name is passed on, so the match below is a plain substring test on
            // signature text, not a check of the full class name.
            val adConfigManagerClassName = ctClassAdConfigManager?.simpleName

            val fieldToAccessAdList = findMethodReturningListOfType(adInfoClassMethods, adConfigManagerClassName , logger)
            val fieldToAccessAdInfoJsonObject = findJSONObjectFromAdInfo(adInfoClassMethods, logger)

            // The name check also smart-casts ctClassAdInfo to non-null for the constructor call.
            return if (ctClassAdInfo?.name != null && fieldToAccessAdList != null && fieldToAccessAdInfoJsonObject != null) {
                AdInfoPangleDataClass(ctClassAdInfo, ctClassAdInfo.name, fieldToAccessAdList, fieldToAccessAdInfoJsonObject)
            } else null
        }

        // Helper method to find a method in the class that returns a List of the specific class type
        private fun findMethodReturningListOfType(methods: Array<out CtMethod>?, targetClassName: String?, logger: (String, LogLevel) -> Unit): String? {
            // A null method array or name skips the loop and falls through to the log and the null
            // return.
            if (methods != null && targetClassName != null) {
                for (method in methods) {
                    // There is no try block here, so a failure to resolve a return type propagates
                    // out of createInstance.
                    val returnType = method.returnType

                    // Check if the method returns a List
                    if (returnType.name == List::class.java.name || returnType.name == ArrayList::class.java.name) {
                        // Check if the generic type of the List matches the targetClassName
                        val genericSignature = method.genericSignature
                        // Methods without generic info have a null signature and are skipped. For
                        // example, "()Ljava/util/List<Lx/Manager;>;" matches the target "Manager".
                        if (genericSignature != null && genericSignature.contains(targetClassName)) {
                            logger("findMethodReturningListOfType - ${method.name}", LogLevel.INFO)
                            return method.name
                        }
                    }
                }
            }
            logger("PangleClassesIdentifier - findMethodReturningListOfType - return null", LogLevel.INFO)
            return null
        }

        /**
         * Returns the first public method, in declaredMethods order, that qualifies. No exception
         * handling, so return-type resolution errors reach the caller.
         */
        private fun findJSONObjectFromAdInfo(methods: Array<CtMethod>?, logger: (String, LogLevel) -> Unit): String? {
            if (methods == null) return null

            for (method in methods) {
                if (Modifier.isPublic(method.modifiers)) {
                    val returnType = method.returnType.simpleName

                    // Check if the return type is JSONObject
                    if (returnType.contains("JSONObject")) {
                        val fieldName = method.name
                        logger("PangleClassesIdentifier - findJSONObjectFromAdInfo - Method '$fieldName' of type JSONObject found in class", LogLevel.INFO)
                        return fieldName
                    }
                }
            }

            // Return null if no matching method is found
            return null
        }

    }
}

package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

/**
 * Holds results across calls. Each field stays null until a matching class is seen, and is not
 * reset at the start of a new scan.
 */
object ChartboostClassesIdentifier {
    var appRequestClassForCB: CtClass? = null
    var adUnitClassForCB: CtClass? = null
    var adSessionManagerClassForCB: CtClass? = null
    var adManagerClassForCB: CtClass? = null

    var fieldToAccessAdSessionManager: String? = null
    var fieldToAccessAppRequest: String? = null
    var fieldToAccessAdUnit: String? = null

    /**
     * Iterates through a list of class names, identifies specific Chartboost ad-related classes
     * based on pattern matching, and stores them for use by the injector.
     * It also attempts to find the public fields within these classes that can be used
     * to access instances of related objects (e.g., a field holding an AdManager
     * accessed from an AdSessionManager instance).
     *
     * @param allClassesInJar List of fully qualified class names (ending with .class) found within
     * JAR files.
     */
    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (msg: String, level: LogLevel) -> Unit
    ) {
        // If more than one class matches the same pattern, the last one in list order overwrites
        // the earlier ones.
        allClassesInJar.forEach { classInJar ->
            try {
                // This is a substring test, not a prefix test, so any name containing the package
                // text is loaded.
                if (classInJar.contains("com.chartboost.sdk.impl")) {
                    val expectedImpClass = pool.get(classInJar.removeSuffix(".class"))
                    when (matchClassPattern(expectedImpClass, logger)) {
                        ClassPatterns.APP_REQUEST -> appRequestClassForCB = expectedImpClass
                        ClassPatterns.AD_UNIT -> adUnitClassForCB = expectedImpClass
                        ClassPatterns.AD_SESSION_MANAGER -> adSessionManagerClassForCB =
                            expectedImpClass

                        ClassPatterns.AD_MANAGER -> adManagerClassForCB = expectedImpClass
                        ClassPatterns.NONE -> {
                            // do nothing...
                        }
                    }
                }
            } catch (nfe: NotFoundException) {
                // This catch must stay before the general Exception catch or it would never be
                // reached. The class is skipped and the scan continues.
                logger("Class not found: $classInJar", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$classInJar': ${e.message}", LogLevel.ERROR)
            }
        }

        // Identify fields used for accessing related objects within the found Chartboost classes.
        // Example: To get an AdManager from an AdSessionManager instance, we find the field in AdSessionManager that holds it.
        fieldToAccessAdSessionManager =
            getFieldFromClassForInjector(adSessionManagerClassForCB, adManagerClassForCB, logger)
        // Builds a chain of fields: session manager to ad manager, ad manager to app request, app
        // request to ad unit. A missing link leaves that name null.
        fieldToAccessAppRequest =
            getFieldFromClassForInjector(adManagerClassForCB, appRequestClassForCB, logger)
        fieldToAccessAdUnit =
            getFieldFromClassForInjector(appRequestClassForCB, adUnitClassForCB, logger)

    }


    private fun matchClassPattern(
        clazz: CtClass,
        logger: (msg: String, level: LogLevel) -> Unit
    ): ClassPatterns {
        val constructors = clazz.declaredConstructors
        val fields = clazz.declaredFields
        val methods = clazz.declaredMethods
        // A class with no declared constructors always yields NONE. The first constructor and
        // first pattern, in the order below, that matches decides the result.
        constructors.forEach { constructor ->
            val parameters = constructor.parameterTypes
            logger(
                "Processing class ${clazz.name} with ${parameters.size} " +
                        "constructor parameters and ${clazz.fields.size} fields",
                LogLevel.INFO
            )
            // Checked first, so a constructor that fits several patterns is classed as
            // AD_SESSION_MANAGER.
            if (patternMatchForAdSessionManagerClass(parameters, fields)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${clazz.name} " +
                            "matches AD_SESSION_MANAGER pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.AD_SESSION_MANAGER
            }
            if (patternMatchForAppRequestClass(parameters)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${clazz.name} " +
                            "matches APP_REQUEST pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.APP_REQUEST
            }
            if (patternMatchForAdUnitClass(parameters)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${clazz.name} " +
                            "matches AD_UNIT pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.AD_UNIT
            }
            if (patternMatchForAdManagerClass(methods, fields, parameters)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${clazz.name} " +
                            "matches AD_MANAGER pattern",
                    LogLevel.INFO
                )
                return ClassPatterns.AD_MANAGER
            }
        }

        return ClassPatterns.NONE
    }

    private fun patternMatchForAdSessionManagerClass(
        parameters: Array<CtClass>,
        fields: Array<CtField>
    ): Boolean {
        // The size check short-circuits before indices 0 to 3 are read, so short constructors
        // cannot throw.
        return parameters.size >= 7 &&
                !parameters[0].isPrimitive &&
                parameters[0].packageName.startsWith("com.chartboost.sdk")
                && !parameters[1].isPrimitive &&
                parameters[1].packageName.startsWith("com.chartboost.sdk") &&
                !parameters[2].isPrimitive && parameters[2].simpleName.contains("AtomicReference")
                &&
                !parameters[3].isPrimitive && parameters[3].simpleName.contains("ScheduledExecutorService") &&
                fields.any { field -> field.type.name == "com.chartboost.sdk.ads.Ad" } &&
                fields.any { field -> field.type.name == "com.chartboost.sdk.callbacks.AdCallback" }
    }

    private fun patternMatchForAdManagerClass(
        methods: Array<CtMethod>,
        fields: Array<CtField>,
        parameters: Array<CtClass>
    ): Boolean {
        // Nine or more parameters are needed before parameters[7] is read. Both ranges are
        // inclusive, e.g. 40 and 50 methods both match.
        return parameters.size >= 9 &&
                parameters.count { !it.isPrimitive && it.packageName.startsWith("com.chartboost.sdk") } >= 8
                && !parameters[7].isPrimitive && parameters[7].simpleName == "Mediation"
                && methods.size in 40..50 && fields.size in 10..20
    }

    private fun patternMatchForAdUnitClass(parameters: Array<CtClass>): Boolean {
        // Matches by simple name only, so any type named String or Map counts. Example: 25
        // parameters with 14 Strings and 2 Maps pass.
        return parameters.size >= 25 &&
                parameters.count { parameter -> parameter.simpleName == "String" } >= 14 &&
                parameters.count { parameter -> parameter.simpleName == "Map" } >= 2 &&
                parameters.any { parameter ->
                    !parameter.isPrimitive && parameter.packageName.contains("chartboost")
                }
    }

    private fun patternMatchForAppRequestClass(parameters: Array<CtClass>): Boolean {
        // Exact shape is (int, String, String, object, object, boolean, boolean). Any other count
        // fails before indexing.
        return parameters.size == 7 && parameters[0].isPrimitive
                && parameters[0].simpleName == "int" && parameters[1].simpleName == "String"
                && parameters[2].simpleName == "String" && !parameters[3].isPrimitive &&
                !parameters[4].isPrimitive && parameters[5].isPrimitive
                && parameters[5].simpleName == "boolean" && parameters[6].isPrimitive
                && parameters[6].simpleName == "boolean"
    }

    /**
     * Helper function to find a public field of a specific type within a Chartboost class.
     *
     * e.g., to find a field in `AdSessionManager` that holds an `AdManager`, we call this function with
     * `clazz = AdSessionManager` and `targetType = AdManager`.
     *
     * @param clazz The class to search within.
     * @param targetType The type of the field to find.
     * @return The name of the found field, or null if not found.
     */
    private fun getFieldFromClassForInjector(
        clazz: CtClass?,
        targetType: CtClass?,
        logger: (msg: String, level: LogLevel) -> Unit
    ): String? {
        // Returns null when either class was not identified, without logging.
        if (clazz == null || targetType == null) return null
        return try {
            // Only fields declared on clazz itself are searched, not inherited ones. The first
            // public field of the target type wins.
            clazz.declaredFields.find { field ->
                // Only public fields are considered.
                Modifier.isPublic(field.modifiers) && field.type == targetType
            }?.let { foundField ->
                val fieldNameValue = foundField.name
                logger(
                    "Field '$fieldNameValue' of type ${targetType.name} found " +
                            "in ${clazz.name}",
                    LogLevel.INFO
                )
                // This returns from the whole function, not just the let block, so the warning
                // below is skipped.
                return fieldNameValue
            }
            logger(
                "No public final field of type ${targetType.name} found " +
                        "in ${clazz.name}", LogLevel.WARN
            )
            null
        } catch (e: Exception) {
            logger(
                "Error finding public final field of type ${targetType.name} " +
                        "in ${clazz.name}: ${e.message}", LogLevel.ERROR
            )
            null
        }
    }
}

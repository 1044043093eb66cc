/*
 * Rewrites the classes of third-party ad network jars during a build and then records the outcome
 * in a generated class. For each input, processInput picks the first injector whose network info
 * passes the caller's predicate. That injector transforms classes through a Javassist ClassPool,
 * and only the transformed classes found in that jar are written back. The injectors keep state
 * across inputs (isNetworkFullyTransformed, versions), so generateControllingClass and
 * checkInjectionFinalStatus give meaningful results only after every input has gone through
 * processInput.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.ChartboostInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.Injector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.VungleInjector
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.addClasses
import com.fyber.fairbid.plugin.adtransparency.utils.asClassFileName
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.stackTraceToString
import java.io.File
import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.Modifier
import javassist.NotFoundException
import javassist.bytecode.ClassFile

/**
 * failIfInjectionProblemWithNetwork is matched case-insensitively against a network's tpnName in
 * handleException and against its canonicalName in checkInjectionFinalStatus, while
 * failIfInjectionProblem makes any caught transform error fatal.
 */
class InjectionCommonProcess(
    private val tpnInfoCollector: TpnInfoCollector,
    private val sourceName: String,
    private val currentFairBidVersion: String,
    private val agpVersion: String,
    private val gradleVersion: String,
    private val failIfInjectionProblemWithNetwork: String,
    private val failIfInjectionProblem: Boolean,
    private val logger: (String, LogLevel) -> Unit,
) {
    /**
     * setOf keeps insertion order, so this order decides which injector wins when several
     * predicates accept the same input; the same injector instances are reused for every input.
     */
    private val transformers: Set<Pair<MediationNetwork, Injector>> = setOf(
        MediationNetwork.APPLOVIN to AppLovinInjector(logger),
        MediationNetwork.CHARTBOOST to ChartboostInjector(logger),
        MediationNetwork.IRONSOURCE to IronSourceInjector(logger),
        MediationNetwork.MINTEGRAL to MintegralInjector(logger),
        MediationNetwork.UNITYADS to UnityAdsInjector(logger),
        MediationNetwork.VUNGLE to VungleInjector(logger),
        MediationNetwork.PANGLE to PangleInjector(logger),
    )

    fun <T> processInput(
        input: T,
        pool: ClassPool,
        shouldProcess: (T, List<TpnInfoCollector.TpnInfo>) -> Boolean,
        inputConvertToFile: (T) -> File,
        mediationNetworkFromInput: (T, TpnInfoCollector) -> MediationNetwork?,
        copyFileToDestination: (T) -> String,
    ) {
        logger("$sourceName - Processing jar $input", LogLevel.INFO)
        try {
            // Only the first matching injector is applied to an input; when none matches, the
            // elvis branch below copies the input unchanged.
            transformers.firstOrNull {
                shouldProcess(
                    input, tpnInfoCollector.getTpnInfoFor(it.first)
                )
            }?.let { transformer ->
                val (network, injector) = transformer
                logger("$sourceName - Found transformer for $network", LogLevel.INFO)

                val inputFile = inputConvertToFile(input)
                val allClassesInJar = inputFile.getListOfClasses()
                // The injector may return classes that live elsewhere in the pool; keying them by
                // class file name lets the filter keep only those present in this jar, e.g.
                // returned A and B with a jar holding only A writes just A.
                val transformedClasses =
                    injector.transform(pool, allClassesInJar).associateBy { it.asClassFileName() }
                val classesInJarToBeTransformed =
                    transformedClasses.filterKeys { allClassesInJar.contains(it) }

                if (classesInJarToBeTransformed.isNotEmpty()) {
                    logger(
                        "$sourceName - The $network jar contains classes that should be transformed",
                        LogLevel.INFO
                    )
                    // The classes are written into inputFile before copyFileToDestination runs, so
                    // the copy happens after the rewrite.
                    inputFile.addClasses(classesInJarToBeTransformed.values)
                    val jarDestination = copyFileToDestination(input)
                    logger("$sourceName - Output for $network written to $jarDestination", LogLevel.INFO)
                } else {
                    logger(
                        "$sourceName - The $network jar does not contain any class that should be transformed",
                        LogLevel.INFO
                    )
                    copyFileToDestination(input)
                }
                // Each version seen for a multi-entry network is recorded;
                // generateControllingClass later treats a versions size of exactly one as a
                // version match.
                if (injector.hasMultipleMavenEntries) {
                    tpnInfoCollector.getTpnInfoFor(network).forEach {
                        injector.versions.add(it.version)
                    }
                }
            }
                ?: copyFileToDestination(input)
        } catch (e: CannotCompileException) {
            // The catch clauses go from specific to general so that each logged message names the
            // kind of failure.
            handleException(e, input, copyFileToDestination, mediationNetworkFromInput, "$sourceName - Error when injecting code - " + e.message)
        } catch (e: NotFoundException) {
            handleException(e, input, copyFileToDestination, mediationNetworkFromInput, "$sourceName - Error in the transformer when looking for a class - " + e.message)
        } catch (e: Exception) {
            handleException(e, input, copyFileToDestination, mediationNetworkFromInput, "$sourceName - Error in the transformer - " + e.message)
        }
    }

    /**
     * Logs the error, still copies the original input so the build has an output, and then
     * rethrows only under the configured policy; a null network makes equals(null, true) false, so
     * in that case only the global flag can trigger the throw.
     */
    private fun <T> handleException(
        e: Exception,
        input: T,
        copyFileToDestination: (T) -> String,
        mediationNetworkFromInput: (T, TpnInfoCollector) -> MediationNetwork?,
        message: String,
    ) {
        logger("$message\n${e.stackTraceToString()}", LogLevel.ERROR)
        copyFileToDestination(input)
        val mediationNetwork = mediationNetworkFromInput(input, tpnInfoCollector)
        if (failIfInjectionProblem || failIfInjectionProblemWithNetwork.equals(
                mediationNetwork?.tpnName,
                true
            )
        ) {
            throw InjectionException("Error when injecting code", e)
        }
    }

    fun generateControllingClass(
        pool: ClassPool,
        actualWrite: (CtClass, String) -> Unit,
    ) {
        try {
            logger("$sourceName - Creating new controlling class…", LogLevel.INFO)
            // The class is built from a fresh non-interface ClassFile with no explicit superclass,
            // and any fields it carries are stripped so that only the fields added below remain.
            val classFile = ClassFile(false, INJECTION_STATUS_CLASS, null)
            val controllingClass = pool.makeClass(classFile, false).apply {
                this.fields.forEach {
                    this.removeField(it)
                }
            }

            transformers.forEach {
                val (_, injector) = it
                val injectedField =
                    CtField(CtClass.booleanType, injector.network.canonicalName, controllingClass)
                injectedField.modifiers = Modifier.PRIVATE + Modifier.STATIC
                controllingClass.addField(injectedField, injector.isNetworkFullyTransformed.toString())
                val versionMatchField = CtField(
                    CtClass.booleanType,
                    injector.network.canonicalName + "VersionMatch",
                    controllingClass
                )
                versionMatchField.modifiers = Modifier.PRIVATE + Modifier.STATIC
                val hasMultipleMavenEntries = injector.hasMultipleMavenEntries

                // A network without multiple Maven entries always matches. With multiple entries,
                // a versions size of 1 matches, while sizes 0 or 2 give false.
                val versionMatch = (hasMultipleMavenEntries && injector.versions.size == 1) || !hasMultipleMavenEntries
                controllingClass.addField(versionMatchField, versionMatch.toString())
            }

            val pluginVersionField = CtField(
                pool["java.lang.String"],
                "pluginVersion",
                controllingClass
            )
            pluginVersionField.modifiers = Modifier.PRIVATE + Modifier.STATIC
            // The quotes turn the value into a Java string literal within the Javassist
            // initializer source.
            controllingClass.addField(pluginVersionField, "\"$currentFairBidVersion\"")

            val agpVersionField = CtField(
                pool["java.lang.String"],
                "agpVersion",
                controllingClass
            )
            agpVersionField.modifiers = Modifier.PRIVATE + Modifier.STATIC
            // The AGP and Gradle versions pass through Helpers.sanitizeVersion before being
            // embedded, unlike the plugin version.
            controllingClass.addField(agpVersionField, "\"${Helpers.sanitizeVersion(agpVersion)}\"")

            val gradleVersionField = CtField(
                pool["java.lang.String"],
                "gradleVersion",
                controllingClass
            )
            gradleVersionField.modifiers = Modifier.PRIVATE + Modifier.STATIC
            controllingClass.addField(gradleVersionField, "\"${Helpers.sanitizeVersion(gradleVersion)}\"")

            // The caller decides where and how the finished class is persisted; the class name is
            // passed along with it.
            actualWrite(controllingClass, INJECTION_STATUS_CLASS)
            logger("$sourceName - Output for $INJECTION_STATUS_CLASS written", LogLevel.INFO)

        } catch (e: Exception) {
            logger(
                "$sourceName - There was an error creating InjectionStatus class: \n${e.stackTraceToString()}",
                LogLevel.ERROR
            )
        }
    }

    @Throws(InjectionException::class)
    fun checkInjectionFinalStatus() {
        transformers.forEach {
            val (_, injector) = it
            val canonicalName = injector.network.canonicalName
            val shouldThrow = !injector.isNetworkFullyTransformed
            if (failIfInjectionProblemWithNetwork.equals(canonicalName, true) && shouldThrow) {
                throw InjectionException("Error when injecting code - Network '$canonicalName' needs changes!")
            }
        }
    }

    companion object {
        /**
         * The same fully qualified name is used both to create the class in the pool and to tell
         * actualWrite what it is writing.
         */
        private const val INJECTION_STATUS_CLASS = "com.fyber.fairbid.InjectionStatus"
    }
}

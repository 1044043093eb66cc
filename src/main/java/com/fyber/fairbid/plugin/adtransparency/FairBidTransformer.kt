/*
 * Runs an Android Gradle Plugin transform that passes every jar in the full project scope through
 * the ad-transparency injection step. It first collects the jar and directory files of both the
 * referenced and the transformed inputs, and builds a Javassist class pool from those files plus
 * the boot classpath. Each jar then goes to the shared InjectionCommonProcess, along with
 * callbacks that decide whether it is processed and that copy it to its output, while directories
 * are copied unchanged. Only after every input does it write a generated controlling class and
 * check the final injection status.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import java.io.IOException
import javassist.ClassPool
import org.gradle.api.Project

class FairBidTransformer(
    private val project: Project,
    private val android: BaseExtension,
    private val tpnInfoCollector: TpnInfoCollector,
    private val currentFairBidVersion: String,
    private val agpVersion: String,
) : Transform() {

    /**
     * Maps each LogLevel onto the matching Gradle project logger call, so InjectionCommonProcess
     * can log without holding the Project.
     */
    private val logger: (String, LogLevel) -> Unit = { message, level ->
        when (level) {
            LogLevel.DEBUG -> project.logger.debug(message)
            LogLevel.INFO -> project.logger.info(message)
            LogLevel.LIFECYCLE -> project.logger.lifecycle(message)
            LogLevel.WARN -> project.logger.warn(message)
            LogLevel.QUIET -> project.logger.quiet(message)
            LogLevel.ERROR -> project.logger.error(message)
        }
    }

    override fun getName(): String = "FairBidTransformer"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_JARS
    }

    /**
     * Because the transform is not incremental, every run receives all inputs, and the deleteAll
     * call further down clears whatever the previous run wrote.
     */
    override fun isIncremental(): Boolean {
        return false
    }

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    /**
     * Referenced scopes are read-only: these inputs are added to the class pool for resolving
     * types but are never written to the output.
     */
    override fun getReferencedScopes(): MutableSet<QualifiedContent.Scope> {
        return mutableSetOf(
            QualifiedContent.Scope.PROJECT,
            QualifiedContent.Scope.SUB_PROJECTS,
        )
    }

    override fun transform(transformInvocation: TransformInvocation) {
        val externalDepsJars = arrayListOf<File>()
        val externalDepsDirs = arrayListOf<File>()
        // Files from both referenced and transformed inputs go into the pool, so classes from
        // project and sub-project code can be resolved while jars are rewritten.
        transformInvocation.referencedInputs.forEach { input ->
            externalDepsJars.addAll(input.jarInputs.map { it.file })
            externalDepsDirs.addAll(input.directoryInputs.map { it.file })
        }
        transformInvocation.inputs.forEach { input ->
            externalDepsJars.addAll(input.jarInputs.map { it.file })
            externalDepsDirs.addAll(input.directoryInputs.map { it.file })
        }
        // Clears all earlier outputs first; otherwise outputs for inputs that no longer exist
        // would survive this non-incremental run.
        transformInvocation.outputProvider.deleteAll()
        // A pool of this run's own, so no class path or class of an earlier build in the same JVM
        // stays in it. insertClassPath puts each entry at the head of the search path, so
        // directories added last are searched before jars and the boot classpath.
        val pool = ClassPool(true)
        project.logger.info("$tag - Setting up class pool")
        android.bootClasspath.forEach {
            project.logger.info("$tag - Inserting in classpath ${it.absolutePath}")
            pool.insertClassPath(it.absolutePath)
        }
        externalDepsJars.forEach {
            project.logger.info("$tag - Inserting in classpath ${it.absolutePath}")
            pool.insertClassPath(it.absolutePath)
        }
        externalDepsDirs.forEach {
            project.logger.info("$tag - Inserting in classpath ${it.absolutePath}")
            pool.insertClassPath(it.absolutePath)
        }
        val gradleVersion = project.gradle.gradleVersion
        // String interpolation turns a missing property into the text "null" rather than a null
        // value.
        val failIfInjectionProblemWithNetwork = "${project.findProperty("failIfInjectionProblemWithNetwork")}"
        // Only a property value equal to the string "true" enables this; an absent property or any
        // other value leaves it false.
        val failIfInjectionProblem = project.findProperty("failIfInjectionProblem") == "true"
        val injectionCommonProcess = InjectionCommonProcess(
            tpnInfoCollector,
            tag,
            currentFairBidVersion,
            agpVersion,
            gradleVersion,
            failIfInjectionProblemWithNetwork,
            failIfInjectionProblem,
            logger
        )
        transformInvocation.inputs.forEach { transformInput ->
            // Directories are copied to the output unchanged
            transformInput.directoryInputs.parallelStream().forEach { directoryInput ->
                project.logger.info("$tag - Processing directory $directoryInput")

                // The output location is keyed by the input's name, content types and scopes, so
                // each directory gets its own destination.
                val outputLocation = transformInvocation.outputProvider.getContentLocation(
                    directoryInput.name, directoryInput.contentTypes, directoryInput.scopes, Format.DIRECTORY
                )
                try {
                    directoryInput.file.copyRecursively(outputLocation, true)
                } catch (e: IOException) {
                    // The IOException is rethrown unchecked, which aborts the stream and fails the
                    // transform.
                    throw RuntimeException(e)
                }
            }
            // Jars run on a parallel stream, so the class pool and injectionCommonProcess are
            // shared across threads.
            transformInput.jarInputs.parallelStream().forEach { jarInput ->

                val jarDestination = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR
                )
                // The DIRECTORY location for the same jar name is resolved only so the copy
                // callback can delete it before the jar is written to its JAR location.
                val classDestination = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.DIRECTORY
                )

                // The copy callback returns the absolute path of the copied jar to processInput.
                injectionCommonProcess.processInput(
                    input = jarInput,
                    pool = pool,
                    shouldProcess = { input, infoCollectorList -> input.shouldProcess(infoCollectorList) },
                    inputConvertToFile = { inputFileElement -> inputFileElement.file },
                    mediationNetworkFromInput = { input, infoCollector -> input.getMediationNetwork(infoCollector) },
                    copyFileToDestination = { input ->
                        classDestination.deleteRecursively()
                        input.file.copyTo(jarDestination, true)
                        jarDestination.absolutePath
                    })
            }
        }

        // Runs only after every jar is processed. The class is written under the name "generated"
        // as PROJECT-scoped classes in directory format, and the lambda's second argument is
        // ignored.
        injectionCommonProcess.generateControllingClass(pool) { controllingCtClass, _ ->
            val ccDestination = transformInvocation.outputProvider.getContentLocation(
                "generated", setOf(QualifiedContent.DefaultContentType.CLASSES),
                mutableSetOf(QualifiedContent.Scope.PROJECT), Format.DIRECTORY
            )
            controllingCtClass.writeFile(ccDestination.absolutePath)
        }

        // Called last so the status check covers every jar and the generated class.
        injectionCommonProcess.checkInjectionFinalStatus()
    }

    private companion object {
        /**
         * Used as the log prefix here and also passed to InjectionCommonProcess.
         */
        const val tag = "FairBidTransformer"
    }
}

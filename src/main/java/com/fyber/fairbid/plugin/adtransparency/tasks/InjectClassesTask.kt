/*
 * Gradle task that merges incoming jars, compiled class directories and one generated class into a
 * single output jar, running the jars through InjectionCommonProcess on the way. A Javassist
 * ClassPool is filled first from the Android jars, the incoming jars and the directories, so the
 * pool can resolve classes before any processing starts. Inside one open JarOutputStream, each
 * existing incoming jar goes to processInput, whose copy callback streams its entries into the
 * output. Then every .class file under the directories is added, followed by the controlling class
 * and a final status check. The includedEntries list is shared across all copyJar calls.
 */
package com.fyber.fairbid.plugin.adtransparency.tasks

import com.fyber.fairbid.plugin.adtransparency.InjectionCommonProcess
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import javassist.ClassPool
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

abstract class InjectClassesTask : DefaultTask() {

    @get:InputFiles
    abstract val allIncomingJars: ListProperty<RegularFile>

    @get:InputFiles
    abstract val allDirectories: ListProperty<Directory>

    @get:OutputFile
    abstract val destination: RegularFileProperty

    @get:Input
    abstract val androidJars: ListProperty<String>

    @get:Input
    abstract val currentFairBidVersion: Property<String>

    @get:Input
    abstract val agpVersion: Property<String>

    @get:Input
    abstract val tpnInfoCollector: Property<TpnInfoCollector>

    /**
     * Turns the plugin's LogLevel into the matching Gradle project logger call; it is handed to
     * InjectionCommonProcess so its messages reach the build log.
     */
    private val logger: (String, LogLevel) -> Unit = { msg: String, logLevel: LogLevel ->
        when (logLevel) {
            LogLevel.DEBUG -> project.logger.debug(msg)
            LogLevel.INFO -> project.logger.info(msg)
            LogLevel.LIFECYCLE -> project.logger.lifecycle(msg)
            LogLevel.WARN -> project.logger.warn(msg)
            LogLevel.QUIET -> project.logger.quiet(msg)
            LogLevel.ERROR -> project.logger.error(msg)
        }
    }

    // Names of entries already written to the output jar, so duplicates across incoming jars are skipped
    private val includedEntries = mutableListOf<String>()

    @TaskAction
    fun taskAction() {
        // This local shadows the property, so the rest of the action uses the resolved collector.
        val tpnInfoCollector = tpnInfoCollector.get()
        // A pool of this run's own, so no class path or class of an earlier build in the same JVM
        // stays in it.
        val pool = ClassPool(true)
        project.logger.info("InjectClassesTask - Setting up class pool")
        // Javassist's insertClassPath puts each path at the head of the search order, so
        // directories inserted last are searched before the incoming jars, and those before the
        // Android jars.
        androidJars.get().forEach { path ->
            project.logger.info("InjectClassesTask - Inserting in classpath $path")
            pool.insertClassPath(path)
        }

        allIncomingJars.get().forEach {
            project.logger.info("InjectClassesTask - Inserting in classpath ${it.asFile.absolutePath}")
            pool.insertClassPath(it.asFile.absolutePath)
        }

        allDirectories.get().forEach {
            project.logger.info("InjectClassesTask - Inserting in classpath ${it.asFile.absolutePath}")
            pool.insertClassPath(it.asFile.absolutePath)
        }

        // If failIfInjectionProblemWithNetwork is unset, toString on null yields the text "null".
        // The second flag is true only when the property is exactly "true".
        val injectionCommonProcess = InjectionCommonProcess(
            tpnInfoCollector,
            "InjectClassesTask",
            currentFairBidVersion.get(),
            agpVersion.get(),
            project.gradle.gradleVersion,
            project.findProperty("failIfInjectionProblemWithNetwork").toString(),
            project.findProperty("failIfInjectionProblem") == "true",
            logger
        )

        val destinationFile = destination.get().asFile

        // Every entry is written inside this use block, which closes the jar even if processing
        // throws.
        JarOutputStream(BufferedOutputStream(FileOutputStream(destinationFile))).use { jar ->
            allIncomingJars.get().mapNotNull { it.asFile }.filter { it.exists() }.forEach {
                injectionCommonProcess.processInput(
                    input = it, pool = pool,
                    shouldProcess = { input: File, tpnInfoList: List<TpnInfoCollector.TpnInfo> -> input.shouldProcess(tpnInfoList) },
                    inputConvertToFile = { input: File -> input },
                    mediationNetworkFromInput = { input: File, infoCollector: TpnInfoCollector -> input.getMediationNetwork(infoCollector) },
                    copyFileToDestination = { js: File ->
                        copyJar(js, jar)
                        destination.get().asFile.name
                    })
            }

            allDirectories.get().map { it.asFile }.forEach { dir ->
                dir.walk().forEach { file ->
                    if (file.isFile && file.name.endsWith(".class")) {
                        // Entry names are relative to the directory root, e.g. dir /out/classes
                        // and file /out/classes/com/a/B.class give "com/a/B.class".
                        val relativePath = dir.toURI().relativize(file.toURI()).path
                        jar.putNextEntry(JarEntry(relativePath))
                        file.inputStream().use { input -> input.copyTo(jar) }
                        jar.closeEntry()
                    }
                }
            }
            // The class name becomes a jar path by swapping dots for slashes, e.g. "com.x.Ctrl"
            // becomes "com/x/Ctrl.class".
            injectionCommonProcess.generateControllingClass(pool) { controllingCtClass, controllingClassName ->
                jar.putNextEntry(JarEntry("${controllingClassName.replace('.', '/')}.class"))
                jar.write(controllingCtClass.toBytecode())
                jar.closeEntry()
            }

            // Runs last, once the jar holds every copied entry and the controlling class.
            injectionCommonProcess.checkInjectionFinalStatus()
        }
    }

    /**
     * Copies file entries from one jar into the output. The first jar to supply a name wins, and
     * later entries with that name are dropped.
     */
    private fun copyJar(incomingJar: File, outputStream: JarOutputStream) {
        val incomingJarFile = JarFile(incomingJar)
        incomingJarFile.entries().asSequence().forEach { incomingJarEntry ->
            if (!incomingJarEntry.isDirectory) {
                val incomingJarEntryName = incomingJarEntry.name
                // The prefix test drops any name starting with "META-INF", not just that folder.
                // The list lookup is linear in the number of entries copied so far.
                if (!incomingJarEntryName.startsWith("META-INF") && !includedEntries.contains(
                        incomingJarEntry.name
                    )
                ) {
                    // The name is recorded before writing, so later jars with the same entry are
                    // skipped.
                    includedEntries += incomingJarEntryName
                    outputStream.putNextEntry(JarEntry(incomingJarEntry.name))
                    incomingJarFile.getInputStream(incomingJarEntry).use { incomingJarInputStream ->
                        incomingJarInputStream.copyTo(outputStream)
                    }
                    outputStream.closeEntry()
                }
            }
        }
        incomingJarFile.close()
    }
}

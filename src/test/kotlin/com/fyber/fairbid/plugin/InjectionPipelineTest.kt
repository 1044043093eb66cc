/*
 * Runs whole builds through AppBuild and checks what each route writes. The variant route writes
 * one jar that holds every input class once, with no META-INF entries, and keeps the first jar's
 * copy of a duplicated class. The Transform route writes a folder holding copies of the jars and
 * class folders, plus a generated folder for InjectionStatus. The tests also cover a second build
 * in the same JVM, the values written into InjectionStatus, and which Gradle properties turn a
 * failed injection into a failed build.
 */
package com.fyber.fairbid.plugin

import com.android.build.api.AndroidPluginVersion
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import example.AppBuild
import example.classesIn
import example.injectionStatus
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class InjectionPipelineTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * The folder is made lazily because the rule creates temp's root only after the test class is
     * constructed. An eager newFolder would throw.
     */
    private val jars by lazy { SdkJars(temp.newFolder()) }

    /** Two jars that both hold com.example.Shared, and a folder of the app's own classes. */
    private fun appInputs(): Pair<List<String>, File> {
        // Both jars hold com.example.Shared with different bodies (value returns 1, other returns
        // 2), so the output shows which copy wins.
        val first = jars.jar("com.example:first:1.0", jars.unrelatedClass("com.example.Shared"))
        val second = jars.jar(
            "com.example:second:1.0",
            jars.type("com.example.Shared", "public int other() { return 2; }"),
            jars.unrelatedClass("com.example.Second"),
        )
        // writeFile puts the class under its package path in that folder, as
        // com/example/app/MainActivity.class.
        val classes = temp.newFolder().also { jars.unrelatedClass("com.example.app.MainActivity").writeFile(it.path) }
        return listOf(first, second) to classes
    }

    @Test
    fun injectClassesTaskMergesJarsAndFoldersIntoOneJar() {
        val (dependencies, classes) = appInputs()

        val output = AppBuild(temp.newFolder(), AndroidPluginVersion(7, 4, 2)).build(dependencies, listOf(classes))

        val entries = ZipFile(output).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(entries.containsAll(listOf("com/example/Shared.class", "com/example/Second.class", "com/example/app/MainActivity.class", "com/fyber/fairbid/InjectionStatus.class")))
        // The list equals its distinct form only when no entry name occurs twice.
        assertEquals(entries.distinct(), entries)
        assertTrue(entries.none { it.startsWith("META-INF") })
        val shared = "com/example/Shared.class"
        // Each dependency string is "coordinates=path", so substringAfter("=") yields the first
        // jar's path; the output must hold that jar's exact bytes.
        assertArrayEquals(classesIn(File(dependencies[0].substringAfter("="))).getValue(shared), classesIn(output).getValue(shared))
    }

    @Test
    fun transformerCopiesFoldersAndJarsAndWritesInjectionStatusApart() {
        val (dependencies, classes) = appInputs()

        // 7.3.1 takes the Transform route, whose output is a folder rather than a jar.
        val output = AppBuild(temp.newFolder(), AndroidPluginVersion(7, 3, 1)).build(dependencies, listOf(classes))

        val activity = "com/example/app/MainActivity.class"
        // Each class folder is copied under directory/ with its own folder name, byte for byte.
        assertArrayEquals(File(classes, activity).readBytes(), File(output, "directory/${classes.name}/$activity").readBytes())
        assertTrue(File(output, "jar").list()!!.toList().containsAll(listOf("first-1.0.jar", "second-1.0.jar")))
        assertTrue(File(output, "directory/generated/com/fyber/fairbid/InjectionStatus.class").isFile)
    }

    @Test
    fun aLaterBuildInTheSameJvmInjectsTheClassesOfItsOwnJars() {
        listOf(AndroidPluginVersion(7, 4, 2), AndroidPluginVersion(7, 3, 1)).forEach { agpVersion ->
            AppBuild(temp.newFolder(), agpVersion).build(listOf(jars.vungle()))
            val updated = jars.vungle("7.2.0", jars.vungleWebClient("public void onClosed() {}"))

            val classes = classesIn(AppBuild(temp.newFolder(), agpVersion).build(listOf(updated)))

            val webClient = classes.getValue("com/vungle/ads/internal/ui/VungleWebClient.class")
            // ISO_8859_1 maps each byte to one char, so a name held in the class's constant pool
            // shows up as a substring.
            assertTrue(String(webClient, Charsets.ISO_8859_1).contains("onClosed"))
            assertEquals(true, injectionStatus(classes)["vungle"])
        }
    }

    @Test
    fun injectionStatusSaysWhatWasInjectedAndTheSanitizedVersions() {
        // This version string is "8.0.0-beta1", and the expected agpVersion field holds "beta".
        val output = AppBuild(temp.newFolder(), AndroidPluginVersion(8, 0, 0).beta(1)).build(listOf(jars.vungle()))

        val networks = MediationNetwork.values().map { it.canonicalName }
        // The expected map has 17 fields: a flag and a VersionMatch flag for each of the 7
        // networks, plus three version strings. Only the network built here is expected as
        // injected.
        val expected = networks.associateWith { it == "vungle" } +
            networks.associate { "${it}VersionMatch" to (it != "mintegral") } +
            mapOf("pluginVersion" to System.getProperty("projectVersion"), "agpVersion" to "beta", "gradleVersion" to "7.6")
        assertEquals(expected, injectionStatus(classesIn(output)))
        // A version such as "7.x" is reduced to "other".
        assertEquals("other", Helpers.sanitizeVersion("7.x"))
    }

    @Test
    fun failurePolicyFollowsTheGradleProperties() {
        // Unity Ads fails to inject (its method has no body); Vungle injects.
        val dependencies = listOf(jars.unityAds("com.unity3d.services.core.webview.NativeWebViewApp", native = true), jars.vungle())
        fun build(vararg properties: Pair<String, String>): InjectionException? = try {
            AppBuild(temp.newFolder(), AndroidPluginVersion(7, 4, 2), properties.toMap()).build(dependencies)
            null
        } catch (e: Exception) {
            // This walks the cause chain from e and returns the first InjectionException. Any
            // other failure is rethrown, so it still fails the test.
            generateSequence<Throwable>(e) { it.cause }.filterIsInstance<InjectionException>().firstOrNull() ?: throw e
        }

        // With no properties, the failed network does not fail the build.
        assertEquals(null, build())
        // Naming only a network that injected fine does not fail the build.
        assertEquals(null, build("failIfInjectionProblemWithNetwork" to "Vungle"))
        assertEquals("Error when injecting code", build("failIfInjectionProblem" to "true")?.message)
        // Naming the failed network in lowercase fails the build, because either form of the name
        // matches.
        assertEquals("Error when injecting code", build("failIfInjectionProblemWithNetwork" to "unityads")?.message)
        // Naming a network that is absent from the build fails it, and the message carries the
        // network's lowercase name.
        assertEquals(
            "Error when injecting code - Network 'chartboost' needs changes!",
            build("failIfInjectionProblemWithNetwork" to "Chartboost")?.message,
        )
    }
}

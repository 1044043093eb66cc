/*
 * Checks how the plugin hooks into a build. It applies the plugin by id after the Android
 * application plugin. It checks the per-variant task route on AGP 7.4.2 together with the network
 * dependencies collected for it. It also checks the Transform route on 4.2 and 7.3.1, using
 * AppBuild and SdkJars so that dependencies resolve from local jars.
 */
package com.fyber.fairbid.plugin

import com.android.build.api.AndroidPluginVersion
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.tasks.InjectClassesTask
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import example.AppBuild
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FairBidSdkPluginTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun appliesByItsIdAfterTheAndroidPlugin() {
        val project = ProjectBuilder.builder().withProjectDir(temp.newFolder()).build()
        // This AGP property turns off automatic SDK component downloads when the Android plugin is
        // applied.
        project.extensions.extraProperties["android.builder.sdkDownload"] = "false"
        project.plugins.apply("com.android.application")
        project.plugins.apply("com.fyber.fairbid.plugin")
        assertTrue(project.plugins.hasPlugin(FairBidSdkPlugin::class.java))
    }

    @Test
    fun handsAgpAnInjectClassesTaskPerVariantAndFilesTheNetworkDependencies() {
        val jars = SdkJars(temp.newFolder())
        val app = AppBuild(temp.newFolder(), AndroidPluginVersion(7, 4, 2))
        // The com.example library is no network artifact, so it must not show up in the collector.
        // The last helper adds two jars of one network.
        val dependencies = listOf(jars.vungle(), jars.jar("com.example:library:1.0", jars.unrelatedClass())) + jars.mintegral()

        val output = app.build(dependencies)

        // single() also asserts that exactly one task exists, one for the release variant.
        val task = app.project.tasks.withType(InjectClassesTask::class.java).single()
        // The build's output is the task's destination, which shows that AGP took that destination
        // as the transformed classes.
        assertEquals(output, task.destination.get().asFile)
        assertTrue(app.agp.transforms.isEmpty())
        assertEquals(
            mapOf(
                MediationNetwork.VUNGLE to setOf(TpnInfo("com.vungle", "vungle-ads", "7.1.0")),
                MediationNetwork.MINTEGRAL to setOf(
                    TpnInfo("com.mbridge.msdk.oversea", "reward", "16.5.11"),
                    TpnInfo("com.mbridge.msdk.oversea", "mbbid", "16.5.11"),
                ),
            ),
            task.tpnInfoCollector.get().tpnInfoMap,
        )
    }

    @Test
    fun registersTheTransformWithoutTheVariantApiOrBefore74() {
        // Both versions lie below 7.4, so the plugin registers its transformer. Even after a
        // build, no per-variant task may exist.
        for (version in listOf(AndroidPluginVersion(4, 2), AndroidPluginVersion(7, 3, 1))) {
            val app = AppBuild(temp.newFolder(), version)
            assertTrue(app.agp.transforms.single() is FairBidTransformer)
            app.build(emptyList())
            assertTrue(app.project.tasks.withType(InjectClassesTask::class.java).isEmpty())
        }
    }
}

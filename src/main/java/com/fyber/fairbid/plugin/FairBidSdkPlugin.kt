/*
 * Registers a hook on every configuration that files each matching ad network dependency under its
 * network in one shared collector, and then wires the injection into the build. With AGP 7.4 or
 * later it adds a task per variant that rewrites all of that variant's classes and is given the
 * collector, the boot classpath and both versions. Otherwise useOldTransformer takes the same
 * collector and versions. The collector fills only as configurations resolve, which is after apply
 * has returned.
 */
package com.fyber.fairbid.plugin

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.artifact.ScopedArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import com.fyber.fairbid.plugin.adtransparency.tasks.InjectClassesTask
import com.fyber.fairbid.plugin.adtransparency.useOldTransformer
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoSetMerger
import com.fyber.fairbid.plugin.adtransparency.utils.isFairBidMediation
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The plugin's start: records the app's ad network dependencies as they are resolved, and hooks
 * the injection into the build, per variant on AGP 7.4 and later, else through the Transform API.
 */
class FairBidSdkPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val tpnInfoCollector = TpnInfoCollector()
        // all also reaches configurations created later, such as the releaseRuntimeClasspath that
        // AppBuild's resolve creates.
        project.configurations.all { configuration ->
            configuration.resolutionStrategy.eachDependency { details ->
                if (details.isFairBidMediation) {
                    val requested = details.requested
                    // getValue throws for a "group:name" that is missing from TpnMappings, so
                    // every artifact that passes the check needs an entry there.
                    val network = TpnMappings.packageToTpn.getValue("${requested.group}:${requested.name}")
                    val tpnInfo = TpnInfoCollector.TpnInfo(requested.group, requested.name, requested.version.orEmpty())
                    // When two artifacts of one network resolve, as with the tests' pair of jars,
                    // both end up in one set under that network.
                    tpnInfoCollector.tpnInfoMap.merge(network, mutableSetOf(tpnInfo), TpnInfoSetMerger)
                }
            }
        }

        val currentFairBidVersion = javaClass.getResource("version.txt")!!.readText().trim()
        val androidComponents = project.extensions.findByName("androidComponents") as? AndroidComponentsExtension<*, *, *>
        val pluginVersion = androidComponents?.pluginVersion
        // A null version, meaning no androidComponents extension was found, also leads to the
        // Transform route.
        if (pluginVersion != null && pluginVersion >= AndroidPluginVersion(7, 4)) {
            // 7.4.2 gives "7.4.2", and 8.0.0 beta 1 gives "8.0.0-beta1".
            val agpVersion = "${pluginVersion.major}.${pluginVersion.minor}.${pluginVersion.micro}" +
                (pluginVersion.previewType?.let { "-$it${pluginVersion.preview}" } ?: "")
            project.logger.info("FairBidSdkPlugin - Registering InjectClassesTask for AGP $agpVersion")
            androidComponents.onVariants(androidComponents.selector().all()) { variant ->
                val task = project.tasks.register("inject${variant.name.replaceFirstChar(Char::uppercaseChar)}Classes", InjectClassesTask::class.java) {
                    it.androidJars.set(androidComponents.sdkComponents.bootClasspath.map { jars -> jars.map { jar -> jar.asFile.absolutePath } })
                    it.currentFairBidVersion.set(currentFairBidVersion)
                    it.agpVersion.set(agpVersion)
                    it.tpnInfoCollector.set(tpnInfoCollector)
                }
                // With the ALL scope, the task receives every jar and class folder of the variant,
                // and its destination replaces them as the variant's classes. It must therefore
                // write every class, changed or not.
                variant.artifacts.forScope(ScopedArtifacts.Scope.ALL).use(task).toTransform(
                    ScopedArtifact.CLASSES,
                    InjectClassesTask::allIncomingJars,
                    InjectClassesTask::allDirectories,
                    InjectClassesTask::destination
                )
            }
        } else {
            // Read at run time: the constant would otherwise be the one this plugin was compiled against.
            val agpVersion = Class.forName("com.android.Version").getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String
            // This route gets the same collector instance, so it sees the dependencies filed by
            // the hook above.
            useOldTransformer(project, tpnInfoCollector, currentFairBidVersion, agpVersion)
        }
    }
}

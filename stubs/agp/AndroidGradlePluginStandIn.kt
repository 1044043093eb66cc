// Stand-in for the Android Gradle Plugin at run time, which needs an Android SDK and a whole Gradle
// build: it offers the plugin either AGP's variant API ("androidComponents", AGP 7.4 and later) or,
// like an AGP before 7.4, only "android" with the Transform API, and then plays AGP's part in the
// build of one variant over the app's classes. AGP's own classes are the real ones.
@file:Suppress("DEPRECATION")

package agp

import android.app.Activity
import com.android.build.api.AndroidPluginVersion
import com.android.build.api.dsl.SdkComponents
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import com.android.build.api.variant.ScopedArtifactsOperation
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantSelector
import com.android.build.api.artifact.Artifacts
import com.android.build.gradle.BaseExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.TaskProvider
import org.json.JSONObject
import org.mockito.Mockito
import org.mockito.invocation.InvocationOnMock

/** A mock of [T] whose calls [answer] gives, or Mockito's defaults where it gives null. */
private inline fun <reified T> standIn(crossinline answer: (InvocationOnMock) -> Any?): T =
    Mockito.mock(T::class.java) { answer(it) ?: Mockito.RETURNS_DEFAULTS.answer(it) }

/**
 * Installs itself in [project] as AGP [version] would: as the "android" extension, and from 7.0 on
 * with the variant API, "androidComponents", too.
 */
class AndroidGradlePluginStandIn(
    private val project: Project,
    private val version: AndroidPluginVersion = AndroidPluginVersion(7, 4, 2),
) {
    /** android.jar, with org.json whose classes a real android.jar holds. */
    val bootClasspath: List<File> = listOf(Activity::class.java, JSONObject::class.java)
        .map { File(it.protectionDomain.codeSource.location.toURI()) }

    private val variantCallbacks = mutableListOf<(Variant) -> Unit>()
    val transforms = mutableListOf<Transform>()

    init {
        project.extensions.add("android", standIn<BaseExtension> {
            when (it.method.name) {
                "getBootClasspath" -> bootClasspath
                "registerTransform" -> transforms.add(it.getArgument(0)).let { null }
                else -> null
            }
        })
        if (version >= AndroidPluginVersion(7, 0)) {
            // Any selector passed to onVariants is a mock that returns itself, so every callback
            // receives each built variant whatever its filter, whereas real AGP calls a callback
            // only for variants that its selector matches.
            project.extensions.add("androidComponents", standIn<AndroidComponentsExtension<*, *, *>> {
                when (it.method.name) {
                    "getPluginVersion" -> version
                    "getSdkComponents" -> standIn<SdkComponents> { sdk ->
                        if (sdk.method.name == "getBootClasspath") {
                            project.provider { bootClasspath.map { file -> regularFile(file) } }
                        } else null
                    }
                    "selector" -> Mockito.mock(VariantSelector::class.java, Mockito.RETURNS_SELF)
                    "onVariants" -> variantCallbacks.add(it.getArgument(1)).let { null }
                    else -> null
                }
            })
        }
    }

    /**
     * Builds the classes of variant [name], the app's [jars] and class [directories], as AGP does:
     * hands the variant to each onVariants callback and runs the task that transforms its classes,
     * or else runs each registered transform. Gives back the output: a jar, or a folder.
     */
    fun buildVariant(name: String, jars: List<File>, directories: List<File>, outputDir: File): File {
        var output = outputDir
        val variant = standIn<Variant> {
            when (it.method.name) {
                "getName" -> name
                "getArtifacts" -> standIn<Artifacts> { _ ->
                    standIn<ScopedArtifacts> { use ->
                        val task = use.getArgument<TaskProvider<Task>>(0).get()
                        standIn<ScopedArtifactsOperation<Task>> { operation ->
                            operation.getArgument<(Task) -> ListProperty<RegularFile>>(1)(task)
                                .set(jars.map { jar -> regularFile(jar) })
                            operation.getArgument<(Task) -> ListProperty<Directory>>(2)(task)
                                .set(directories.map { dir -> project.layout.projectDirectory.dir(dir.absolutePath) })
                            output = File(outputDir.apply { mkdirs() }, "classes.jar")
                            operation.getArgument<(Task) -> RegularFileProperty>(3)(task).set(output)
                            // The task's actions run here, at once and on this thread, when the
                            // transform is requested, whereas real AGP only wires the task into
                            // the Gradle task graph and Gradle runs it later, after its
                            // dependencies.
                            task.actions.forEach { action -> action.execute(task) }
                            null
                        }
                    }
                }
                else -> null
            }
        }
        variantCallbacks.forEach { it(variant) }
        if (variantCallbacks.isEmpty()) {
            transforms.forEach { it.transform(invocation(jars, directories, outputDir)) }
        }
        return output
    }

    private fun regularFile(file: File): RegularFile = project.layout.projectDirectory.file(file.absolutePath)

    private fun invocation(jars: List<File>, directories: List<File>, outputDir: File): TransformInvocation {
        val input = standIn<TransformInput> {
            when (it.method.name) {
                "getJarInputs" -> jars.map { jar -> content<JarInput>(jar) }
                "getDirectoryInputs" -> directories.map { dir -> content<DirectoryInput>(dir) }
                else -> null
            }
        }
        val outputProvider = standIn<TransformOutputProvider> {
            when (it.method.name) {
                "deleteAll" -> outputDir.deleteRecursively().let { null }
                "getContentLocation" -> {
                    val format = it.getArgument<Format>(3)
                    File(File(outputDir, format.name.lowercase()), it.getArgument<String>(0) + if (format == Format.JAR) ".jar" else "")
                }
                else -> null
            }
        }
        // The invocation is never incremental and has no referenced inputs, and every input
        // reports NOTCHANGED with no changed files, whatever an earlier build left behind.
        return standIn {
            when (it.method.name) {
                "getInputs" -> listOf(input)
                "getReferencedInputs" -> emptyList<TransformInput>()
                "getOutputProvider" -> outputProvider
                "isIncremental" -> false
                else -> null
            }
        }
    }

    /**
     * Class directories get the EXTERNAL_LIBRARIES scope just as jars do, whereas real AGP gives
     * the app's own class folders the PROJECT scope.
     */
    private inline fun <reified T : QualifiedContent> content(file: File): T = standIn {
        when (it.method.name) {
            "getFile" -> file
            "getName" -> file.nameWithoutExtension
            "getContentTypes" -> setOf(QualifiedContent.DefaultContentType.CLASSES)
            "getScopes" -> mutableSetOf(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
            "getStatus" -> Status.NOTCHANGED
            "getChangedFiles" -> emptyMap<File, Status>()
            else -> null
        }
    }
}

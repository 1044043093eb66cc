// Runs the plugin in an app's build, as Gradle and AGP would, over the ad SDK jars that it is given:
//   example/run [--legacy-agp] [-Pname=value ...] group:name:version=path/to.jar ... OUTPUT_DIR
// --legacy-agp acts as an AGP before 7.4, which offers only the Transform API.
package example

import agp.AndroidGradlePluginStandIn
import com.android.build.api.AndroidPluginVersion
import java.io.DataInputStream
import java.io.File
import java.util.zip.ZipFile
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.ClassFile
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Kept as a jar entry name with slashes, the form that classesIn uses for keys, so injectionStatus
 * can look it up directly and derive the binary name from it.
 */
private const val INJECTION_STATUS = "com/fyber/fairbid/InjectionStatus.class"

fun main(args: Array<String>) {
    // Arguments starting with "-" are options; of the rest, the last is the output folder and the
    // others are dependencies. "--legacy-agp -Px=1 g:n:1=a.jar out" gives options "--legacy-agp"
    // and "-Px=1", and operands "g:n:1=a.jar" and "out".
    val (options, operands) = args.partition { it.startsWith("-") }
    // "-PfailIfInjectionProblem=true" gives failIfInjectionProblem to "true". For a repeated name,
    // associate keeps the last value.
    val properties = options.filter { it.startsWith("-P") }
        .associate { it.removePrefix("-P").substringBefore("=") to it.substringAfter("=") }
    // 7.3.1 lies below the plugin's 7.4 threshold and so selects the Transform route; 7.4.2
    // selects the per-variant route.
    val agpVersion = if ("--legacy-agp" in options) AndroidPluginVersion(7, 3, 1) else AndroidPluginVersion(7, 4, 2)
    val outputDir = File(operands.last()).absoluteFile
    // The folder is emptied first, so a repeated run never reads the previous run's repository or
    // output.
    val app = AppBuild(File(outputDir, "project").apply { deleteRecursively() }, agpVersion, properties)
    try {
        val output = app.build(operands.dropLast(1))
        println("Output: $output")
        val classes = classesIn(output)
        println("Injected classes:")
        injectedClasses(classes).forEach { println("  $it") }
        println("InjectionStatus:")
        injectionStatus(classes).forEach { (name, value) -> println("  $name = $value") }
        exitProcess(0)
    } catch (e: Exception) {
        System.err.println("FAILURE: Build failed with an exception.\n\n* What went wrong:\n${e.message}")
        generateSequence(e.cause) { it.cause }.forEach { System.err.println("> ${it.message}") }
        exitProcess(1)
    }
}

/**
 * An app project in [dir] with the Gradle [properties], AGP [agpVersion] and the plugin applied by
 * its id.
 */
class AppBuild(dir: File, agpVersion: AndroidPluginVersion, properties: Map<String, String> = emptyMap()) {
    val project: Project = ProjectBuilder.builder().withProjectDir(dir).build()
    val agp: AndroidGradlePluginStandIn

    init {
        // Properties go in before anything is applied, and the Android side goes in before the
        // plugin. The plugin looks up the androidComponents extension while it is being applied.
        properties.forEach { (name, value) -> project.extensions.extraProperties[name] = value }
        agp = AndroidGradlePluginStandIn(project, agpVersion)
        project.plugins.apply("com.fyber.fairbid.plugin")
    }

    /**
     * Builds the release variant with the app's [dependencies], "group:name:version=path", and
     * class [directories], and gives back its output.
     */
    fun build(dependencies: List<String>, directories: List<File> = emptyList()): File =
        agp.buildVariant("release", resolve(project, dependencies), directories, File(project.buildDir, "output"))
}

/**
 * Resolves the app's dependencies, "group:name:version=path", from a local repository, as Gradle
 * does in an app's build, and gives back their jars with the ad SDK's own.
 */
fun resolve(project: Project, dependencies: List<String>): List<File> {
    // A flat directory repository finds "group:name:version" as name-version.jar and ignores the
    // group, which is why each jar is copied under that name.
    val repository = File(project.buildDir, "repository").apply { mkdirs() }
    project.repositories.flatDir { it.dirs(repository) }
    // Gradle throws when a configuration's name already exists, so resolve can run only once per
    // project.
    val configuration = project.configurations.create("releaseRuntimeClasspath")
    dependencies.forEach {
        // The limit keeps any "=" inside the path. "com.example:library:1.0=/tmp/l.jar" is copied
        // to library-1.0.jar.
        val (coordinates, path) = it.split("=", limit = 2)
        val (_, name, version) = coordinates.split(":")
        File(path).copyTo(File(repository, "$name-$version.jar"), true)
        project.dependencies.add(configuration.name, coordinates)
    }
    return configuration.resolve().toList() + File(System.getProperty("runtimeSdkJar"))
}

/** The class files that an output, a jar or a folder of jars and classes, holds, by entry name. */
fun classesIn(output: File): Map<String, ByteArray> {
    fun jarClasses(jar: File) = ZipFile(jar).use { zip ->
        zip.entries().toList().filter { it.name.endsWith(".class") }
            .associate { it.name to zip.getInputStream(it).readBytes() }
    }
    // A file is read as one jar, which is the per-variant output. A folder follows the Transform
    // layout, with jars anywhere and class roots under "directory".
    if (output.isFile) return jarClasses(output)
    val jars = output.walk().filter { it.extension == "jar" }.map(::jarClasses)
    val folders = File(output, "directory").listFiles().orEmpty().map { folder ->
        folder.walk().filter { it.extension == "class" }
            .associate { it.relativeTo(folder).invariantSeparatorsPath to it.readBytes() }
    }
    // Later maps win on equal names, so a class from a folder replaces a jar's class of the same
    // name.
    return (jars + folders).fold(emptyMap()) { classes, more -> classes + more }
}

/** The classes that hold a method that the plugin marked as injected. */
fun injectedClasses(classes: Map<String, ByteArray>): List<String> = classes.values
    .map { ClassFile(DataInputStream(it.inputStream())) }
    .filter { classFile ->
        classFile.methods.any { method ->
            val annotations = method.getAttribute(AnnotationsAttribute.visibleTag) as AnnotationsAttribute?
            annotations?.getAnnotation("com.fyber.fairbid.adtransparency.SnoopysBeenHere") != null
        }
    }
    .map { it.name }
    .sorted()

/** The fields of the InjectionStatus class in the output, with their values. */
fun injectionStatus(classes: Map<String, ByteArray>): Map<String, Any?> {
    val bytes = classes.getValue(INJECTION_STATUS)
    // With only the bootstrap loader as parent, the status class is defined from the output's
    // bytes rather than any copy on this program's class path.
    val loader = object : ClassLoader(null) {
        override fun findClass(name: String): Class<*> = defineClass(name, bytes, 0, bytes.size)
    }
    // Initializing the class runs its static initializer, so the static fields hold their written
    // values.
    val status = Class.forName(INJECTION_STATUS.removeSuffix(".class").replace('/', '.'), true, loader)
    return status.declaredFields.associate { it.isAccessible = true; it.name to it.get(null) }
}

package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import javassist.CtClass
import org.gradle.api.artifacts.DependencyResolveDetails
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    // A JarInput with no file is never processed.
    return file?.shouldProcess(list) ?: false
}

fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    if (file == null) {
        return null
    }

    tpnInfoCollector.tpnInfoMap.forEach {
        it.value.forEach { tpnInfo ->
            if (this.file.name.contains("${tpnInfo.name}-${tpnInfo.version}") ||
                this.name.contains("${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}") ||
                (this.file.name.matches(Regex(".*${tpnInfo.name}-release.*\\.jar")) &&
                        tpnInfo.name == "fairbid-sdk" &&
                        tpnInfo.group == "com.fyber")
            ) {
                // The first network whose TPN info matches wins, so iteration order decides
                // overlapping matches.
                return it.key
            }
        }
    }

    return null
}

val DependencyResolveDetails.isFairBidMediation: Boolean
    get() {
        val requested = requested
        val requestedGroup = requested.group
        val requestedName = requested.name

        // Only group and name are compared, so any requested version matches.
        return TpnMappings.packageToTpn.any { (packageName, _) ->
            packageName == "$requestedGroup:$requestedName"
        }
    }

/**
 * For example, "a.b.C" becomes "a/b/C.class".
 */
fun CtClass.toJarPath(): String = name.replace('.', '/') + ".class"

fun CtClass.asClassFileName(): String = "${name.replace('/', '.')}.class"

@Throws(IOException::class)
fun File.removeFiles(files: Collection<String>): File {
    // get a temp file
    val tempFile = File.createTempFile(this.name, null)

    // delete it, otherwise you cannot rename your existing zip to it.
    tempFile.mkdirs()
    tempFile.delete()

    // The original is moved aside so that entries can be streamed from the temp copy back into
    // this path, which FileOutputStream then truncates.
    val renameOk = this.renameTo(tempFile)
    if (!renameOk) {
        // copyTo refuses to overwrite, which is why the temp file was deleted first.
        runCatching {
            this.copyTo(tempFile)
        }.onFailure { throwable ->
            throw RuntimeException(
                "Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}",
                throwable
            )
        }
    }
    val buf = ByteArray(1024)

    val zin = ZipInputStream(FileInputStream(tempFile))
    var out = ZipOutputStream(FileOutputStream(this))

    var entry = zin.nextEntry
    while (entry != null) {
        // Directory entries are not copied
        if (!entry.isDirectory) {
            var name: String? = entry.name
            // Names are matched exactly against the full entry path, such as "a/b/C.class".
            var shouldRemove = files.any { it == name }

            if (shouldRemove) {
                name = null
            }

            // Only the name is carried into the new entry, so other metadata from the source entry
            // is not copied.
            name?.let {
                // Add ZIP entry to output stream.
                out.putNextEntry(ZipEntry(it))
                // Transfer bytes from the ZIP file to the output file
                var len: Int
                while ((zin.read(buf).also { count -> len = count }) > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
        entry = zin.nextEntry
    }
    // Close resources
    zin.close()
    out.close()

    tempFile.delete()

    return this
}

val JarInput.listOfClasses: List<String>
    get() = file.listOfClasses

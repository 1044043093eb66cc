/*
 * Helpers for rewriting bytecode with Javassist: they turn Kotlin-written snippets into Javassist
 * source, match dependency files against collected TpnInfo entries and their MediationNetwork, and
 * rewrite zip archives in place. Both archive rewriters follow one order: move the archive to a
 * temp file, stream its entries back to the original path while filtering, then delete the temp
 * copy. Methods get a visible annotation from markSnooped, which wasAlreadyVisited then detects so
 * a later pass can skip them.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtBehavior
import javassist.CtClass
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.annotation.Annotation

private const val SNOOPED_ANNOTATION =
    "com.fyber.fairbid.adtransparency.SnoopysBeenHere"

/**
 * Wraps the given code into a `try-catch` block that catches Throwable and
 * logs the thrown object using the device Logger.
 *
 * @param surroundWithTryCatch - When true surround the code with try catch block,
 *                               otherwise returns exactly as we got.
 */
internal fun String.toJavassist(surroundWithTryCatch: Boolean = true): String {
    val ret = if (surroundWithTryCatch) {
        """
        |try {
        |    $this
        |} catch (Throwable t) {
        |    if (com.fyber.fairbid.internal.Logger.isEnabled()) {
        |        com.fyber.fairbid.internal.Logger.trace("Error in injected code", t);
        |    }
        |}
        """.trimMargin()
    } else this

    // Javassist marks special identifiers with "$" (e.g. $1), which Kotlin strings would treat as
    // templates, so callers write "@" and it is swapped here, e.g. "@1" becomes "$1"; every "@" in
    // the result is replaced, including any inside the snippet itself.
    return ret
        .replace("@", "$")
}

internal fun File.shouldProcess(list: List<TpnInfo>): Boolean {
    return when {
        list.isEmpty() -> false
        else -> list.any {
            // A file matches on "name-version" (e.g. "foo-1.2"), on "group:name:version", or, for
            // one special-cased name and group only, on any "name-release…jar" file.
            name.contains("${it.name}-${it.version}") ||
            name.contains("${it.group}:${it.name}:${it.version}") ||
            (name.matches(".*${it.name}-release.*\\.jar".toRegex()) &&
                it.name == "fairbid-sdk" && it.group == "com.fyber")
        }
    }
}

/**
 * Uses the same three match rules as shouldProcess and returns the first network, in map iteration
 * order, that owns a matching entry, or null if none match.
 */
internal fun File.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    tpnInfoCollector.tpnInfoMap.forEach { (mediationNetwork, tpnInfoList) ->
        tpnInfoList.forEach { tpnInfo ->
            if (name.contains("${tpnInfo.name}-${tpnInfo.version}") ||
                name.contains("${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}") ||
                (name.matches(".*${tpnInfo.name}-release.*\\.jar".toRegex()) &&
                    tpnInfo.name == "fairbid-sdk" && tpnInfo.group == "com.fyber")
            ) {
                // Non-local return out of both inline forEach loops.
                return mediationNetwork
            }
        }
    }
    return null
}

internal fun CtClass.toJarPath(): String {
    // Turns a dotted class name into a zip entry path, e.g. "a.b.C" becomes "a/b/C.class".
    return this.name.replace('.', '/') + ".class"
}

internal fun CtClass.asClassFileName(): String {
    return "${this.name.replace('/', '.')}.class"
}

fun File.removeFiles(files: Collection<String>): File {
    // Creating then deleting the temp file reserves a unique name while leaving no file there, so
    // renameTo and copyTo find no existing target.
    val tempFile = File.createTempFile(name, null)
    tempFile.mkdirs()
    tempFile.delete()
    // If renaming fails, the archive is copied instead and the original is later overwritten by
    // the output stream.
    if (!renameTo(tempFile)) {
        runCatching {
            this.copyTo(tempFile)
        }.getOrElse {
            throw RuntimeException(
                "Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}",
                it
            )
        }
    }

    val buf = ByteArray(1024)

    val zin = ZipInputStream(FileInputStream(tempFile))
    val out = ZipOutputStream(FileOutputStream(this))

    var entry = zin.nextEntry
    while (entry != null) {
        // Directory entries are not copied, so the rewritten archive holds only file entries.
        if (entry.isDirectory) {
            entry = zin.nextEntry
            continue
        }
        var name: String? = entry.name
        // Names are compared exactly against zip paths such as "a/b/C.class"; only the name is
        // copied to the new ZipEntry, not other entry metadata.
        if (name in files) {
            name = null
        }
        if (name != null) {
            // Add ZIP entry to output stream.
            out.putNextEntry(ZipEntry(name))
            // Transfer bytes from the ZIP file to the output file
            var len = zin.read(buf)
            while (len > 0) {
                out.write(buf, 0, len)
                len = zin.read(buf)
            }
        }
        entry = zin.nextEntry
    }
    // Close resources
    zin.close()
    // Closing the output stream writes the archive's central directory; without it the rewritten
    // file is unreadable.
    out.close()
    tempFile.delete()
    return this
}

fun File.addClasses(files: Collection<CtClass>): File {
    val tempFile = File.createTempFile(name, null)
    tempFile.mkdirs()
    tempFile.delete()
    if (!renameTo(tempFile)) {
        runCatching {
            this.copyTo(tempFile)
        }.getOrElse {
            throw RuntimeException(
                "Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}",
                it
            )
        }
    }
    val buf = ByteArray(1024)

    val zin = ZipInputStream(FileInputStream(tempFile))
    val out = ZipOutputStream(FileOutputStream(this))
    var entry = zin.nextEntry
    // Existing entries with these paths are dropped so the new classes can be written later
    // without a duplicate-entry ZipException.
    val newClasses = files.map { it.toJarPath() }
    while (entry != null) {
        if (entry.isDirectory) {
            entry = zin.nextEntry
            continue
        }
        var name: String? = entry.name
        if (name in newClasses) {
            name = null
        }
        if (name != null) {
            // Add ZIP entry to output stream.
            out.putNextEntry(ZipEntry(name))
            // Transfer bytes from the ZIP file to the output file
            var len = zin.read(buf)
            while (len > 0) {
                out.write(buf, 0, len)
                len = zin.read(buf)
            }
        }
        entry = zin.nextEntry
    }
    // write the extra classes
    val tempDirectory = File.createTempFile(name, null)
    tempDirectory.delete()
    // The temp file is turned into a directory to receive the class files.
    tempDirectory.mkdirs()

    for (clazz in files) {
        // Javassist writes each class under its package folders inside this directory.
        clazz.writeFile(tempDirectory.absolutePath)
    }


    val filesInFolder = mutableListOf<File>()
    listFilesForFolder(tempDirectory, filesInFolder)
    for (file in filesInFolder) {
        if (file.isDirectory) {
            continue
        }
        val fis = FileInputStream(file)
        // Strips the directory prefix and normalises separators, e.g. "/tmp/x/a/b/C.class" becomes
        // "a/b/C.class".
        val relativeClassPath = file.absolutePath.substring(tempDirectory.absolutePath.length + 1).replace(File.separatorChar, '/')
        out.putNextEntry(ZipEntry(relativeClassPath))
        var len = fis.read(buf)
        while (len > 0) {
            out.write(buf, 0, len)
            len = fis.read(buf)
        }
        fis.close()
    }

    // Close resources
    zin.close()
    out.close()
    tempDirectory.deleteRecursively()
    tempFile.delete()
    return this
}

fun File.getListOfClasses(): List<String> {
    val classNames = mutableListOf<String>()
    val zin = ZipInputStream(FileInputStream(this))
    var entry = zin.nextEntry
    while (entry != null) {
        if (entry.isDirectory) {
            entry = zin.nextEntry
            continue
        }
        if (entry.name.endsWith(".class")) {
            // The ".class" suffix is kept, e.g. "a/b/C.class" gives "a.b.C.class".
            val className = entry.name.replace('/', '.')
            classNames += className
        }
        entry = zin.nextEntry
    }
    zin.close()
    return classNames
}

internal fun listFilesForFolder(folder: File, files: MutableList<File>): MutableList<File> {
    // Recurses into subfolders and appends plain files to the caller's list; a null listFiles
    // result is skipped.
    folder.listFiles()?.forEach { fileEntry ->
        if (fileEntry.isDirectory) {
            listFilesForFolder(fileEntry, files)
        } else if (fileEntry.isFile) {
            files.add(fileEntry)
        }
    }
    return files
}

internal fun CtBehavior.wasAlreadyVisited() = hasAnnotation(
    SNOOPED_ANNOTATION
)

internal fun CtBehavior.markSnooped() {
    val constPool = methodInfo.constPool
    val annot = Annotation(SNOOPED_ANNOTATION, constPool)
    val attr = methodInfo.getAttribute(AnnotationsAttribute.visibleTag)
    // Reuses an existing runtime-visible annotations attribute, otherwise creates and attaches
    // one.
    if (attr is AnnotationsAttribute) {
        attr.addAnnotation(annot)
    } else {
        val newAttr = AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag)
        newAttr.addAnnotation(annot)
        methodInfo.addAttribute(newAttr)
    }
}

fun Throwable.stackTraceToString(): String {
    return StringWriter().apply {
        PrintWriter(this).run {
            printStackTrace(this)
            // Flushing pushes the printed trace into the StringWriter before it is read.
            flush()
        }
    }.toString()
}

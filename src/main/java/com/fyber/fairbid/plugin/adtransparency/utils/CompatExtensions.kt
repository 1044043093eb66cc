/*
 * Matches build jar inputs and dependency requests against known third-party network data, using
 * file names, input names and group:name coordinates; jar checks hand the underlying file to File
 * extensions.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import org.gradle.api.artifacts.DependencyResolveDetails

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    return file?.shouldProcess(list) ?: false
}

fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    if (file == null) {
        return null
    }

    // The first entry whose name pattern matches wins, so map iteration order decides between
    // overlapping entries.
    tpnInfoCollector.tpnInfoMap.forEach {
        it.value.forEach { tpnInfo ->
            if (this.file.name.contains("${tpnInfo.name}-${tpnInfo.version}") ||
                this.name.contains("${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}") ||
                (this.file.name.matches(Regex(".*${tpnInfo.name}-release.*\\.jar")) &&
                        tpnInfo.name == "fairbid-sdk" &&
                        tpnInfo.group == "com.fyber")
            ) {
                // Non-local return out of the inline forEach, ending the whole search.
                return it.key
            }
        }
    }

    return null
}

val DependencyResolveDetails.isFairBidMediation: Boolean
    get() {
        // Version is ignored; only group and name are compared.
        return TpnMappings.packageToTpn.any { (packageName, _) ->
            packageName == "${requested.group}:${requested.name}"
        }
    }

val JarInput.listOfClasses: List<String>
    get() = file.getListOfClasses()

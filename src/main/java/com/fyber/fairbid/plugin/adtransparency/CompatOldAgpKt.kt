/*
 * Builds a FairBidTransformer from the collector and version strings and registers it on the
 * project's android extension, doing nothing when that extension is absent.
 */
@file:JvmName("CompatOldAgpKt")

package com.fyber.fairbid.plugin.adtransparency

import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import org.gradle.api.Project

fun useOldTransformer(
    project: Project,
    tpnInfoCollector: TpnInfoCollector,
    currentFairBidVersion: String,
    agpVersion: String
) {
    // The safe cast yields null for a missing extension or a non-BaseExtension one, so the block
    // below is skipped instead of throwing.
    val android = project.extensions.findByName("android") as? BaseExtension
    android?.let {
        val transform =
            FairBidTransformer(
                project,
                android,
                tpnInfoCollector,
                currentFairBidVersion,
                agpVersion
            )
        project.logger.info("FairBidSdkPlugin - Registering transform")
        android.registerTransform(transform)
    }
}

package com.fyber.fairbid.plugin.adtransparency.utils

object Helpers {
    /**
     * Sanitizes the version to be compatible
     * with the pattern the backend uses.
     */
    fun sanitizeVersion(version: String) =
        Regex(
            "\\d+" +
                "(?:(?:\\.\\d+)+)?" +
                "(?:-(alpha|beta|rc)(?:\\d+)?)?"
        ).matchEntire(version)
            ?.let { matchResult ->
                when(matchResult.groups.filterNotNull().size) {
                    // No pre-release suffix: the whole matched version
                    1 -> matchResult.groups.first()?.value ?: "other"
                    // Pre-release suffix present: its label (alpha, beta or rc)
                    2 -> matchResult.groups.last()?.value ?: "other"
                    else -> "other"
                }
            }
            ?: "other"
}

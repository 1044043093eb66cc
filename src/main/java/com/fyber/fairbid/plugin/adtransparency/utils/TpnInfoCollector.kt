/*
 * The collector and its records are Serializable. getTpnInfoFor returns a snapshot list, which is
 * empty for a network never filed.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

/**
 * The ad network dependencies of the app, filed under their networks as they are resolved.
 */
class TpnInfoCollector : Serializable {
    val tpnInfoMap: MutableMap<MediationNetwork, MutableSet<TpnInfo>> = ConcurrentHashMap()

    fun getTpnInfoFor(network: MediationNetwork): List<TpnInfo> = tpnInfoMap[network]?.toList() ?: emptyList()

    data class TpnInfo(val group: String, val name: String, val version: String) : Serializable
}

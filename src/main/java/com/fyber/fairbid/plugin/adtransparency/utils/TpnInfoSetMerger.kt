/*
 * Merges two TpnInfo sets by adding every entry of newSet into oldSet and returning that same
 * mutated oldSet.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import java.util.function.BiFunction

internal object TpnInfoSetMerger :
    BiFunction<MutableSet<TpnInfo>, MutableSet<TpnInfo>, MutableSet<TpnInfo>> {
    override fun apply(
        oldSet: MutableSet<TpnInfo>,
        newSet: MutableSet<TpnInfo>
    ): MutableSet<TpnInfo> {
        oldSet.addAll(newSet)
        return oldSet
    }
}

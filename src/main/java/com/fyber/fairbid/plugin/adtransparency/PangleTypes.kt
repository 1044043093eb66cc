/*
 * Gathers a log function type that matches Injector's logger, the shapes a class can be recognized
 * as (NONE meaning no match), and one-class wrappers for the interstitial and rewarded ad classes
 * that are found.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.CtClass

typealias LOG = (String, LogLevel) -> Unit

/** The Pangle classes that PangleClassesIdentifier tells apart by their shape. */
enum class PangleClassPattern {
    AD_INFO_PANGLE_CLASS,
    AD_CAMPAIGN_PANGLE_CLASS,
    PAG_REWARDED_AD,
    PAG_INTERSTITIAL_AD,
    AD_SLOT_CLASS,
    REWARDED_AD,
    INTERSTITIAL_AD,
    NONE,
}

data class InterstitialAdPangleDataClass(val ctClassInterstitialAd: CtClass)

data class RewardedAdPangleDataClass(val ctClassRewardedAd: CtClass)

/*
 * Scans a jar's class list with Javassist and picks out ad SDK classes under the openadsdk package
 * by their structure: declared method names, parameter counts and types, tallies of return types,
 * and field counts, not by class name. identifyClassesInJar drives the scan. For each candidate it
 * asks matchClassPattern for a PangleClassPattern and stores the class in the matching private
 * slot. It then rebuilds the public data-class wrappers from whichever slots are filled so far.
 * The public properties are what other code reads after the scan, and each stays null while its
 * class has not been found.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.NotFoundException

internal object PangleClassesIdentifier {

    /**
     * Private slots filled during the scan. They live in this singleton, so values from an earlier
     * call stay in place unless a later call overwrites them. A second class matching the same
     * pattern replaces the first, so the last match wins.
     */
    private var adInfoPangleClass: CtClass? = null
    private var adCampaignPangleClass: CtClass? = null
    private var pagRewardedAd: CtClass? = null
    private var pagInterstitialAd: CtClass? = null
    private var adSlotPangleClass: CtClass? = null
    private var adConfigManagerPangleClass: CtClass? = null
    private var rewardedAd: CtClass? = null
    private var interstitialAd: CtClass? = null

    /**
     * Wrappers are rebuilt after every candidate class, so their final values reflect all slots
     * found by the end of the list, not only the class that matched last.
     */
    var adCampaignPangleDataClass: AdCampaignPangleDataClass? = null
    var adInfoPangleDataClass: AdInfoPangleDataClass? = null
    var rewardedAdPangleDataClass: RewardedAdPangleDataClass? = null
    var interstitialAdPangleDataClass: InterstitialAdPangleDataClass? = null

    /**
     * Expects dotted class names ending in .class, since the ".class" suffix is stripped and the
     * rest is looked up in the pool. Failures are caught per entry, so one unreadable class is
     * logged and the loop moves on to the next.
     */
    fun identifyClassesInJar(pool: ClassPool, allClassesInJar: List<String>, logger: LOG) {
        allClassesInJar.forEach { pathClass ->
            try {
                // Only entries whose path contains the openadsdk package are loaded and matched.
                // All other entries are skipped without any pool lookup.
                if (pathClass.contains("com.bytedance.sdk.openadsdk")) {
                    // The pool lookup throws NotFoundException when the name cannot be resolved,
                    // which lands in the first catch below.
                    val clazz: CtClass = pool[pathClass.removeSuffix(".class")]
                    when (matchClassPattern(clazz, logger)) {
                        PangleClassPattern.AD_INFO_PANGLE_CLASS -> {
                            adInfoPangleClass = clazz
                        }

                        PangleClassPattern.AD_CAMPAIGN_PANGLE_CLASS -> {
                            adCampaignPangleClass = clazz
                        }

                        PangleClassPattern.PAG_REWARDED_AD -> {
                            pagRewardedAd = clazz
                        }

                        PangleClassPattern.PAG_INTERSTITIAL_AD -> {
                            pagInterstitialAd = clazz
                        }

                        PangleClassPattern.AD_SLOT_CLASS -> {
                            adSlotPangleClass = clazz
                        }

                        PangleClassPattern.REWARDED_AD -> {
                            rewardedAd = clazz
                        }

                        PangleClassPattern.INTERSTITIAL_AD -> {
                            interstitialAd = clazz
                        }

                        PangleClassPattern.NONE -> {
                            // No-op
                        }
                    }
                    // Derived on every pass from whatever campaign class is known so far. It stays
                    // null until a campaign class has been matched.
                    adConfigManagerPangleClass = adCampaignPangleClass?.superclass

                    // Called on every pass, even while some or all of its inputs are still null,
                    // so createInstance receives partial input until the scan fills the slots.
                    adCampaignPangleDataClass = AdCampaignPangleDataClass.createInstance(
                        ctClassAdCampaign = adCampaignPangleClass,
                        ctClassAdSlot = adSlotPangleClass,
                        ctClassAdInfo = adInfoPangleClass,
                        ctClassRewardedAd = rewardedAd,
                        ctClassInterstitialAd = interstitialAd,
                        logger = logger
                    )

                    // The superclass of the campaign class is the config manager class whose list
                    // the AdInfo class returns.
                    adInfoPangleDataClass = AdInfoPangleDataClass.createInstance(
                        ctClassAdInfo = adInfoPangleClass,
                        ctClassAdConfigManager = adConfigManagerPangleClass,
                        logger = logger
                    )

                    // The plain wrappers are built only when their class is known. Otherwise they
                    // are set back to null.
                    interstitialAdPangleDataClass = interstitialAd?.let {
                        InterstitialAdPangleDataClass(it)
                    }

                    rewardedAdPangleDataClass = rewardedAd?.let {
                        RewardedAdPangleDataClass(it)
                    }

                }
            } catch (e: NotFoundException) {
                // Javassist also raises NotFoundException from returnType or parameterTypes when a
                // referenced type is missing from the pool. Such a failure during matching is
                // reported here as well, under the candidate's path.
                logger.invoke("Class not found: $pathClass\n", LogLevel.ERROR)
            } catch (e: Exception) {
                logger.invoke("Error processing class '$pathClass': ${e.message}\n", LogLevel.ERROR)
            }
        }
    }

    /**
     * Tries the patterns in a fixed order and returns the first that fits, so a class satisfying
     * several patterns gets the earliest one. The two ad classes are checked first, AdSlot last,
     * and NONE is returned when nothing fits.
     */
    private fun matchClassPattern(clazz: CtClass, logger: LOG): PangleClassPattern {

        val declaredFields = clazz.declaredFields
        val declaredMethods = clazz.declaredMethods

        when {
            patternMatchForInterstitialAdClass(declaredMethods) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForInterstitialAdClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.INTERSTITIAL_AD
            }

            patternMatchForRewardedAdClass(declaredMethods) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForRewardedAdClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.REWARDED_AD
            }

            patternMatchForPagInterstitialAdClass(clazz) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForPagInterstitialAdClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.PAG_INTERSTITIAL_AD
            }

            patternMatchForPagRewardedAdClass(clazz) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForPagRewardedAdClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.PAG_REWARDED_AD
            }

            patternMatchForAdInfoClass(declaredFields, declaredMethods) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForAdInfoClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.AD_INFO_PANGLE_CLASS
            }

            patternMatchForAdCampaignClass(declaredFields, declaredMethods) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForAdCampaignClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.AD_CAMPAIGN_PANGLE_CLASS
            }

            patternMatchForAdSlotClass(declaredMethods) -> {
                logger.invoke("PangleClassesIdentifier - matchClassPattern - patternMatchForAdSlotClass: ${clazz.name}", LogLevel.INFO)
                return PangleClassPattern.AD_SLOT_CLASS
            }
        }

        return PangleClassPattern.NONE
    }

    /**
     * A class matches only when all three hold: some no-argument get/is method with a non-void
     * return, some one-argument set method, and a toJsonObj or fromJson method tied to JSONObject.
     */
    private fun patternMatchForAdSlotClass(methods: Array<CtMethod>): Boolean {
        val hasGetterMethod = methods.any { method ->
            val isNotVoid = method.returnType != CtClass.voidType
            val hasGetterName = method.name.startsWith("get") || method.name.startsWith("is")
            isNotVoid && hasGetterName && method.parameterTypes.isEmpty()
        }

        val hasSetterMethod = methods.any { method ->
            method.name.startsWith("set") && method.parameterTypes.size == 1
        }

        // The JSON method qualifies either by a return type whose simple name contains JSONObject,
        // as with toJsonObj, or by a single parameter whose qualified name contains JSONObject, as
        // with fromJson.
        val hasJsonConversionMethods = methods.any { method ->
            (method.name == "toJsonObj" || method.name == "fromJson") &&
                (method.returnType.simpleName.contains("JSONObject") ||
                    (method.parameterTypes.size == 1 && method.parameterTypes[0].name.contains("JSONObject")))
        }

        return hasGetterMethod && hasSetterMethod && hasJsonConversionMethods
    }

    /**
     * Requires a three-argument loadAd whose second parameter is the rewarded request type. It
     * also requires a one-argument setAdInteractionListener taking the rewarded listener type. The
     * interstitial variant below follows the same shape with interstitial types.
     */
    private fun patternMatchForPagRewardedAdClass(clazz: CtClass): Boolean {
        val methods = clazz.declaredMethods

        val containsLoadAdMethodWithRewardedRequest = methods.any { method ->
            method.name == "loadAd" && method.parameterTypes.size == 3 && method.parameterTypes[1].simpleName.contains("PAGRewardedRequest")
        }

        val containsSetAdInteractionListenerMethod = methods.any { method ->
            method.name == "setAdInteractionListener" && method.parameterTypes.size == 1 &&
                method.parameterTypes[0].simpleName.contains("PAGRewardedAdInteractionListener")
        }

        return containsLoadAdMethodWithRewardedRequest && containsSetAdInteractionListenerMethod
    }

    private fun patternMatchForPagInterstitialAdClass(clazz: CtClass): Boolean {
        val methods = clazz.declaredMethods

        val containsLoadAdMethodWithInterstitialRequest = methods.any { method ->
            method.name == "loadAd" && method.parameterTypes.size == 3 && method.parameterTypes[1].simpleName.contains("PAGInterstitialRequest")
        }

        val containsSetAdInteractionListenerMethod = methods.any { method ->
            method.name == "setAdInteractionListener" && method.parameterTypes.size == 1 &&
                method.parameterTypes[0].simpleName.contains("PAGInterstitialAdInteractionListener")
        }

        return containsLoadAdMethodWithInterstitialRequest && containsSetAdInteractionListenerMethod
    }

    /**
     * Show, win and loss are matched on name and parameter count only. The callback parameter's
     * qualified name is therefore the only thing that separates this pattern from the interstitial
     * one, which is tested first in matchClassPattern.
     */
    private fun patternMatchForRewardedAdClass(methods: Array<CtMethod>): Boolean {
        val containsShowMethodWithContext = methods.any { method ->
            method.name.equals("show") && method.parameterTypes.size == 1
        }

        val containsWinMethodWithDouble = methods.any { method ->
            method.name == "win" && method.parameterTypes.size == 1
        }

        val containsLossMethodWith3Params = methods.any { method ->
            method.name == "loss" && method.parameterTypes.size == 3
        }

        val containsSetAdInteractionCallbackWithPAGRewardedAdInteractionCallback = methods.any { method ->
            method.name == "setAdInteractionCallback" && method.parameterTypes.size == 1 && method.parameterTypes[0].name.contains("PAGRewardedAdInteractionCallback")
        }

        return containsShowMethodWithContext &&
            containsWinMethodWithDouble &&
            containsLossMethodWith3Params &&
            containsSetAdInteractionCallbackWithPAGRewardedAdInteractionCallback
    }

    private fun patternMatchForInterstitialAdClass(methods: Array<CtMethod>): Boolean {
        val containsShowMethodWithContext = methods.any { method ->
            method.name.equals("show") && method.parameterTypes.size == 1
        }

        val containsWinMethodWithDouble = methods.any { method ->
            method.name == "win" && method.parameterTypes.size == 1
        }

        val containsLossMethodWith3Params = methods.any { method ->
            method.name == "loss" && method.parameterTypes.size == 3
        }

        val containsSetAdInteractionCallbackWithPAGInterstitialAdInteractionCallback = methods.any { method ->
            method.name == "setAdInteractionCallback" && method.parameterTypes.size == 1 && method.parameterTypes[0].name.contains("PAGInterstitialAdInteractionCallback")
        }

        return containsShowMethodWithContext &&
            containsWinMethodWithDouble &&
            containsLossMethodWith3Params &&
            containsSetAdInteractionCallbackWithPAGInterstitialAdInteractionCallback
    }

    /**
     * The return evaluates as (fields fit AND positional check) OR count check. A class can
     * therefore match through adInfoClassMethodsCountCheck alone, whatever its field count.
     */
    private fun patternMatchForAdInfoClass(fields: Array<CtField>, methods: Array<CtMethod>): Boolean {
        val hasCorrectFieldsForAdInfoClass = adInfoClassFieldsCheck(fields)
        // the positional method check only runs when the field count already fits
        return hasCorrectFieldsForAdInfoClass && adInfoClassMethodsCheck(methods) || adInfoClassMethodsCountCheck(methods)
    }

    /**
     * Both conditions must hold here. The cheap field-count test is evaluated first, so the method
     * tallies only run when it passes.
     */
    private fun patternMatchForAdCampaignClass(fields: Array<CtField>, methods: Array<CtMethod>): Boolean {
        val hasCorrectFieldsForAdCampaignClass = adCampaignClassFieldsCheck(fields)

        return hasCorrectFieldsForAdCampaignClass && adCampaignClassMethodsCheck(methods)
    }

    /**
     * Checks the return types of declared methods at positions one to six by substring of their
     * simple names. It depends on the order in which Javassist reports declared methods.
     */
    private fun adInfoClassMethodsCheck(methods: Array<CtMethod>) =
        methods[1].returnType.simpleName.contains("void") &&
            methods[2].returnType.simpleName.contains("int") &&
            methods[3].returnType.simpleName.contains("void") &&
            methods[4].returnType.simpleName.contains("void") &&
            methods[5].returnType.simpleName.contains("List") &&
            methods[6].returnType.simpleName.contains("void")

    /**
     * Each nested test must pass before the next runs. For example, 25 methods with 3 String, 11
     * void, 2 openadsdk-typed, 3 boolean and 2 JSONObject returns gives true. The same class with
     * 13 void returns fails at the void step and returns false.
     */
    private fun adInfoClassMethodsCountCheck(methods: Array<CtMethod>): Boolean {
        // The until keyword excludes 40, so 20 to 39 methods pass.
        val isNumberOfAdInfoClassMethodsCorrect = methods.size in 20 until 40

        if (isNumberOfAdInfoClassMethodsCorrect) {
            val isStringMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("String") } > 1
            if (isStringMethodsCountCorrect) {
                val isVoidMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("void") } in 10..12
                if (isVoidMethodsCountCorrect) {
                    // Uses the qualified name, because the package prefix is not part of a simple
                    // name.
                    val isOpenAdSdkObjectsCountCorrect = methods.count { it.returnType.name.startsWith("com.bytedance.sdk.openadsdk") } > 1
                    if (isOpenAdSdkObjectsCountCorrect) {
                        val isBooleanMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("boolean") } in 2..4
                        if (isBooleanMethodsCountCorrect) {
                            return methods.count { it.returnType.simpleName.contains("JSONObject") } > 1
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Same gated style as the AdInfo count check. For example, 240 methods with 28 String, 6
     * JSONObject, 100 void, 2 double and 35 boolean returns gives true. Any count outside its
     * range, such as 44 boolean returns, gives false.
     */
    private fun adCampaignClassMethodsCheck(methods: Array<CtMethod>): Boolean {
        val isNumberOfMethodsCorrect = methods.size > 230

        if (isNumberOfMethodsCorrect) {
            // The counts use substring matches on simple names, so every return type whose simple
            // name contains the word is counted.
            val isStringMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("String") } in 25..30
            if (isStringMethodsCountCorrect) {
                val isJsonObjectMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("JSONObject") } in 4..8
                if (isJsonObjectMethodsCountCorrect) {
                    val isVoidMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("void") } in 90..120
                    if (isVoidMethodsCountCorrect) {
                        val isDoubleMethodsCountCorrect = methods.count { it.returnType.simpleName.contains("double") } > 1
                        if (isDoubleMethodsCountCorrect) {
                            return methods.count { it.returnType.simpleName.contains("boolean") } in 30..43
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * The range is inclusive, so 95 and 121 declared fields both pass. Only fields declared by the
     * class itself are counted, not inherited ones.
     */
    private fun adCampaignClassFieldsCheck(fields: Array<CtField>) = fields.size in 95..121

    /**
     * Inclusive range. Exactly 10 to 13 declared fields let the positional method check run.
     */
    private fun adInfoClassFieldsCheck(fields: Array<CtField>) = fields.size in 10..13
}

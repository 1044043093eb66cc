package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.AdCampaignPangleDataClass
import com.fyber.fairbid.plugin.adtransparency.AdInfoPangleDataClass
import com.fyber.fairbid.plugin.adtransparency.InterstitialAdPangleDataClass
import com.fyber.fairbid.plugin.adtransparency.PangleClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.RewardedAdPangleDataClass
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.CtNewMethod

internal class PangleInjector(logger: (String, LogLevel) -> Unit): Injector(logger = logger) {

    override val network: MediationNetwork
        get() = MediationNetwork.PANGLE
    /**
     * Classes are found by scanning the jar in transform, not from a fixed list.
     */
    override val classesToTransform: Set<String>
        get() = emptySet()

    private var isAdInfoClassTransformed = false
    private var isAdCampaignClassTransformed = false
    private var isInterstitialAdClassTransformed = false
    private var isRewardedAdClassTransformed = false
    private var isPangleNetworkFullTransformed = false
    override val isNetworkFullyTransformed: Boolean
        get() = isPangleNetworkFullTransformed

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
     // A set keeps each CtClass once, even when several steps return the same class.
     val modifiedClasses = mutableSetOf<CtClass>()

        // Identify the Pangle classes of interest in the jar
        PangleClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger = logger)

        val adCampaignPangleDataClass = PangleClassesIdentifier.adCampaignPangleDataClass
        val adInfoPangleDataClass = PangleClassesIdentifier.adInfoPangleDataClass
        val interstitialAdPangleDataClass = PangleClassesIdentifier.interstitialAdPangleDataClass
        val rewardedAdPangleDataClass = PangleClassesIdentifier.rewardedAdPangleDataClass

        // Add getAds() and getJson() accessors to the AdInfo class
        adInfoPangleDataClass?.let {
            val transformedClass = injectAdMetadataToAdInfoClass(it)
            if (transformedClass != null) {
                modifiedClasses.add(transformedClass)
                transformedClasses.add(transformedClass.name)
            }
        }

        // Add getAdSlot() accessor to the ad campaign class
        adCampaignPangleDataClass?.let { pangleDataClass ->
            val transformedClass = injectAdMetadataToAdCampaignClass(
                pangleDataClass = pangleDataClass
            )
            if (transformedClass != null) {
                modifiedClasses.add(transformedClass)
                transformedClasses.add(transformedClass.name)
            }
        }

        // Capture the ad display
        if (adCampaignPangleDataClass != null && interstitialAdPangleDataClass != null) {
            val transformedClass = injectAdMetadataToShowMethodInAdClass(
                adCampaignPangleDataClass,
                interstitialAdPangleDataClass.ctClassInterstitialAd,
                adType = "interstitial"
            )
            if (transformedClass != null) {
                modifiedClasses.add(transformedClass)
                isInterstitialAdClassTransformed = true
            }
        }
        if (adCampaignPangleDataClass != null && rewardedAdPangleDataClass != null) {
            val transformedClass = injectAdMetadataToShowMethodInAdClass(
                adCampaignPangleDataClass,
                rewardedAdPangleDataClass.ctClassRewardedAd,
                adType = "rewarded"
            )
            if (transformedClass != null) {
                modifiedClasses.add(transformedClass)
                isRewardedAdClassTransformed = true
            }
        }

        // Full transformation needs all four parts. The flags are only ever set to true, so they
        // carry over between calls on the same instance.
        isPangleNetworkFullTransformed = isAdInfoClassTransformed &&
                isAdCampaignClassTransformed &&
                isInterstitialAdClassTransformed &&
                isRewardedAdClassTransformed

        return modifiedClasses.toList()
    }

    /**
     * Inject into AdInfo.class,
     *          - getAds() method
     *          - getJson method
     * Both methods are added as new methods of the class.
     */
    private fun injectAdMetadataToAdInfoClass(
        adInfoPangleDataClass: AdInfoPangleDataClass,
    ): CtClass? {
        val ctClassAdInfo = adInfoPangleDataClass.ctClassAdInfo
        val referenceToAdsListMethod = adInfoPangleDataClass.fieldToAccessAdList
        val referenceToJsonObject = adInfoPangleDataClass.fieldToAccessAdInfoJsonObject
        // A frozen CtClass cannot be changed, so the accessors are only added while the class is
        // still editable and not injected yet.
        return if (ctClassAdInfo.isFrozen.not() && ctClassAdInfo.declaredMethods.none { it.wasAlreadyVisited() }) {
            // The accessor calls the identified member and returns its list, giving later injected
            // code a fixed name to call.
            val getListOfAdsMethod = CtNewMethod.make(
                "public java.util.List getAds() { return $referenceToAdsListMethod(); }",
                ctClassAdInfo
            )
            // The marker lets a later pass recognise this method through wasAlreadyVisited.
            getListOfAdsMethod.markSnooped()
            ctClassAdInfo.addMethod(getListOfAdsMethod)
            val getJsonMethod = CtNewMethod.make(
                "public java.lang.String getJson() { return $referenceToJsonObject().toString(); }",
                ctClassAdInfo
            )
            getJsonMethod.markSnooped()
            ctClassAdInfo.addMethod(getJsonMethod)
            isAdInfoClassTransformed = true
            ctClassAdInfo
        } else {
            // Both getAds() and getJson() are marked by markSnooped, so exactly two visited
            // methods mean an earlier pass, or an earlier build of the same jar, injected both.
            val wasInjected =  ctClassAdInfo.declaredMethods.count { it.wasAlreadyVisited() } == 2
            if (wasInjected) {
                logger("$TAG - the ${ctClassAdInfo.name} was already injected", LogLevel.INFO)
                isAdInfoClassTransformed = true
                ctClassAdInfo
            } else {
                logger("$TAG - Cannot inject - '${ctClassAdInfo.name}' is frozen", LogLevel.INFO)
                null
            }
        }
    }

    /**
     * Inject into the ad campaign class
     *          - getAdSlot() method
     * The method is added as a new method of the class.
     */
    private fun injectAdMetadataToAdCampaignClass(pangleDataClass: AdCampaignPangleDataClass) : CtClass? {
        val ctClassAdCampaign = pangleDataClass.ctClassAdCampaign
        val referenceToAdSlotMethod = pangleDataClass.fieldToAccessAdSlot
        return if (ctClassAdCampaign.isFrozen.not() && ctClassAdCampaign.declaredMethods.none { it.wasAlreadyVisited() }) {
            val getAdSlotMethod = CtNewMethod.make(
                "public com.bytedance.sdk.openadsdk.AdSlot getAdSlot() { return $referenceToAdSlotMethod; }",
                ctClassAdCampaign
            )
            getAdSlotMethod.markSnooped()
            ctClassAdCampaign.addMethod(getAdSlotMethod)
            isAdCampaignClassTransformed = true
            ctClassAdCampaign
        } else {
            // Only one method is injected into this class, so any single visited method counts as
            // already injected.
            val wasInjected = ctClassAdCampaign.declaredMethods.any { it.wasAlreadyVisited() }
            if (wasInjected) {
                logger("$TAG - the ${ctClassAdCampaign.name} was already injected", LogLevel.INFO)
                isAdCampaignClassTransformed = true
                ctClassAdCampaign
            } else {
                logger("$TAG - Cannot inject - '${ctClassAdCampaign.name}' is frozen", LogLevel.INFO)
                null
            }
        }
    }

    /**
     * Inject into the Ad class, i.e.: <Bidding>InterstitialAd.class
     *          - show() method
     * Code is inserted to the beginning of the show(Activity) method.
     */
    private fun injectAdMetadataToShowMethodInAdClass(
        adCampaignPangleDataClass: AdCampaignPangleDataClass,
        adClass: CtClass,
        adType: String
    ): CtClass? {
        val adCampaignClassName = adCampaignPangleDataClass.adCampaignClassName
        val fieldToAccessAdInfoClassName = adCampaignPangleDataClass.fieldToAccessAdInfoClass

        // Only show(Activity) matches. Other show overloads are left untouched, and the first
        // declared match wins.
        val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClassAd ->
            val methodName = "show"
            val method = ctClassAd.declaredMethods.firstOrNull{
                it.name == methodName
                && it.parameterTypes.size == 1
                && it.parameterTypes[0].name == "android.app.Activity"
            }
            methodName to method
        }

        // This casts the first element of getAds() to the ad campaign class and calls getAdSlot()
        // on it. It relies on the accessors added to AdInfo and the ad campaign class and assumes
        // the list has at least one element.
        val codeThatIntercepts = """{
                       $adCampaignClassName adMetadata = ($adCampaignClassName)$fieldToAccessAdInfoClassName.getAds().get(0);
                       com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor.INSTANCE.capture(adMetadata.getAdSlot().getCodeId(), "$adType", $fieldToAccessAdInfoClassName.getJson());
                    }""".trimIndent().toJavassist()

        // insertBefore places the capture ahead of the original body, so it runs before the ad is
        // shown.
        val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
            ctMethod.insertBefore(codeThatIntercepts)
        }
        return injectMethod(adClass, methodRetriever, injectBlock)
    }


}

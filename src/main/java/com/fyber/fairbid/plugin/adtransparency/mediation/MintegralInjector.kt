/*
 * Adds a public getCampaignEx getter to Mintegral's rewarded video activity so that the CampaignEx
 * it holds can be read from outside. transform checks the jar for the activity, finds its first
 * declared CampaignEx field and injects the getter. The activity is returned only when that
 * succeeds; otherwise a warning is logged and the list is empty.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass

internal class MintegralInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    override val network: MediationNetwork
        get() = MediationNetwork.MINTEGRAL

    override val classesToTransform: Set<String>
        get() = setOf(mbRewardedVideoActivity)

    override val hasMultipleMavenEntries: Boolean
        get() = true

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // Expose the activity's CampaignEx field through a getter.
        if (allClassesInJar.any { it.contains(mbRewardedVideoActivity) }) {
            val ctClass = pool[mbRewardedVideoActivity]
            // The field is matched by exact type name, so a field declared as a subclass of
            // CampaignEx is not found.
            val field = ctClass.declaredFields.firstOrNull {
                it.type.name == "com.mbridge.msdk.foundation.entity.CampaignEx"
            }
            if (field != null) {
                // The getter returns the field directly, under whatever name the field has in the
                // jar.
                ctClass.injectNewMethod("""public com.mbridge.msdk.foundation.entity.CampaignEx getCampaignEx() { return this.${field.name}; }""")
                modifiedClasses.add(ctClass)
            } else {
                logger("$TAG - No field of type com.mbridge.msdk.foundation.entity.CampaignEx found in $mbRewardedVideoActivity", LogLevel.WARN)
            }
        } else {
            logger("$TAG - Cannot inject - '$mbRewardedVideoActivity' class is not in the processed jar", LogLevel.WARN)
        }

        return modifiedClasses
    }

    companion object {
        private const val mbRewardedVideoActivity =
            "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
    }
}

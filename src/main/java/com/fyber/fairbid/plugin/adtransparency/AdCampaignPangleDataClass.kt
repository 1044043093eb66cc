/*
 * Uses Javassist class metadata to find, by type, the private fields through which an ad campaign
 * class reaches an ad slot object and an ad info object, and packs the class and both field names
 * into a data class. createInstance runs one field search on the campaign class for the ad slot
 * type. It runs a second search for the ad info type on the interstitial class, and repeats it on
 * the rewarded class only when the first finds nothing. An instance comes back only when every
 * needed input and both field names are present, otherwise null. All messages go to the caller's
 * logger.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.CtClass
import javassist.CtField
import javassist.Modifier

private const val TAG = "PangleClassesIdentifier"

/**
 * When built through createInstance, adCampaignClassName is ctClassAdCampaign.name, and both field
 * names are names of fields declared directly on a class passed in.
 */
data class AdCampaignPangleDataClass(
    val ctClassAdCampaign: CtClass,
    val adCampaignClassName: String,
    val fieldToAccessAdSlot: String,
    val fieldToAccessAdInfoClass: String,
    ) {

    companion object {
        fun createInstance(
            ctClassAdCampaign: CtClass?,
            ctClassAdSlot: CtClass?,
            ctClassAdInfo: CtClass?,
            ctClassInterstitialAd: CtClass?,
            ctClassRewardedAd: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): AdCampaignPangleDataClass? {
            val fieldToAccessAdSlot = findFieldFromClassToAccessAdSlot(ctClassAdCampaign, ctClassAdSlot, logger)
            // Declared var because a null result is replaced by the rewarded-class search below.
            var fieldToAccessAdInfoClass = findFieldFromClassToAccessAdInfo(ctClassInterstitialAd, ctClassAdInfo, logger)

            if (fieldToAccessAdInfoClass == null) {
                fieldToAccessAdInfoClass = findFieldFromClassToAccessAdInfo(ctClassRewardedAd, ctClassAdInfo, logger)
            }

            // ctClassAdInfo is not checked here. If it is null, both ad info searches return null,
            // so this condition fails anyway.
            return if (ctClassAdCampaign != null && ctClassAdSlot != null && fieldToAccessAdSlot != null && fieldToAccessAdInfoClass != null) {
                AdCampaignPangleDataClass(ctClassAdCampaign, ctClassAdCampaign.name, fieldToAccessAdSlot, fieldToAccessAdInfoClass)
            } else null
        }


        /**
         * Returns the first field in declaredFields order that is private and whose type equals
         * targetType. Inherited fields and non-private fields are never considered. Any exception,
         * such as field.type failing to resolve a type, is logged at ERROR and gives null.
         */
        private fun findFieldFromClassToAccessAdInfo(clazz: CtClass?, targetType: CtClass?, logger: (String, LogLevel) -> Unit): String? {
            if (clazz == null || targetType == null) return null

            try {
                for (field in clazz.declaredFields) {
                    if (Modifier.isPrivate(field.modifiers) && field.type == targetType) {
                        val fieldName = field.name // Get the field name
                        logger("$TAG - findFieldFromClassToAccessAdSlot - Field '$fieldName' of type ${targetType.name} found in ${clazz.name}", LogLevel.INFO)
                        return fieldName // Return the field name
                    }
                }
                logger("$TAG - findFieldFromClassToAccessAdSlot - No private field of type ${targetType.name} found in ${clazz.name}", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error finding public final field of type ${targetType.name} in ${clazz.name}: ${e.message}", LogLevel.ERROR)
            }

            return null // Return null if no matching field is found
        }

        // Finds the field in the target class to access AdSlot
        private fun findFieldFromClassToAccessAdSlot(clazz: CtClass?, targetType: CtClass?, logger: (String, LogLevel) -> Unit): String? {
            // Same matching rule as findFieldFromClassToAccessAdInfo: it returns the first private
            // declared field whose type equals targetType, or null.
            if (clazz == null || targetType == null) return null

            try {
                for (field in clazz.declaredFields) {
                    if (Modifier.isPrivate(field.modifiers) && field.type == targetType) {
                        val fieldName = field.name // Get the field name
                        logger("$TAG - findFieldFromClassToAccessAdSlot - Field '$fieldName' of type ${targetType.name} found in ${clazz.name}", LogLevel.INFO)
                        return fieldName // Return the field name
                    }
                }
                logger("$TAG - findFieldFromClassToAccessAdSlot - No private field of type ${targetType.name} found in ${clazz.name}", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error finding public final field of type ${targetType.name} in ${clazz.name}: ${e.message}", LogLevel.ERROR)
            }

            return null // Return null if no matching field is found
        }
    }
}

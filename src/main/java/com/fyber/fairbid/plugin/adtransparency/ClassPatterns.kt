/*
 * One value per recognized class shape, with NONE meaning no match.
 */
package com.fyber.fairbid.plugin.adtransparency

/** The Chartboost classes that ChartboostClassesIdentifier tells apart by their shape. */
enum class ClassPatterns {
    APP_REQUEST, AD_UNIT, AD_SESSION_MANAGER, AD_MANAGER, NONE
}

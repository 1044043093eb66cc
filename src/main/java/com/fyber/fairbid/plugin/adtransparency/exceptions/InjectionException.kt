/*
 * An injection failure with an optional cause; tests find it by walking a failure's cause chain.
 */
package com.fyber.fairbid.plugin.adtransparency.exceptions

class InjectionException(message: String, cause: Throwable? = null) : Exception(message, cause)

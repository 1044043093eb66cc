/*
 * The severity sent with each log message; the values match Gradle's log levels.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

enum class LogLevel {
    DEBUG, INFO, LIFECYCLE, WARN, QUIET, ERROR
}

package com.dordalia.contextPlugin.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marks a class as an application context entry, ordered by [priority].
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS)
annotation class AppContext(
    val priority: Int = DEFAULT_PRIORITY,
) {
    companion object {
        /**
         * Must stay equal to the name of the priority parameter, since the argument is referred to
         * by this string.
         */
        const val PRIORITY = "priority"
        const val DEFAULT_PRIORITY = 0
    }
}

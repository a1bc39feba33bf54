/*
 * Declares a marker annotation with no parameters that can be placed on functions.
 */
package com.dordalia.contextPlugin.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * RUNTIME retention keeps this marker readable through reflection, unlike AppContext, which the
 * compiler drops.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class AppContextHookMethod

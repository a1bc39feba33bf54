/*
 * Lifecycle callbacks a helper may override; every default does nothing, and priority defaults to
 * zero.
 */
package com.dordalia.contextPlugin.api

import android.content.Context

interface IAppContext {

    val priority: Int
        get() =  0

    fun onCreate(context: Context) {

    }

    fun onTerminate() {

    }

    fun onLowMemory() {

    }

    fun onTrimMemory(level: Int) {

    }
}

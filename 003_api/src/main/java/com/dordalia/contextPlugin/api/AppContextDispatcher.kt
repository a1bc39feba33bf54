/*
 * Gathers IAppContext helpers and relays application lifecycle callbacks to each of them. Helpers
 * are added directly or by class name through reflection, into one shared list with no duplicate
 * check. onCreate sorts that list by descending priority, and later callbacks reuse the order the
 * list then holds.
 */
package com.dordalia.contextPlugin.api

import android.content.Context
import android.text.TextUtils
import com.dordalia.contextPlugin.annotation.AppContextHookMethod
import java.util.Collections
import kotlin.jvm.JvmStatic

object AppContextDispatcher {
    private val helpers: MutableList<IAppContext> = ArrayList()

    @AppContextHookMethod
    @JvmStatic
    fun init() {
    }

    fun registerAppContext(helper: IAppContext) {
        helpers.add(helper)
    }

    @JvmStatic
    fun registerAppContext(clsName: String) {
        // A null or empty name returns without registering anything.
        if (TextUtils.isEmpty(clsName)) {
            return
        }
        try {
            val cls = Class.forName(clsName)
            val constructor = cls.getConstructor()
            // Needs a public no-argument constructor; any failure is printed and swallowed, not
            // rethrown.
            val obj = constructor.newInstance()
            // Objects that are not IAppContext are dropped silently.
            if (obj is IAppContext) {
                registerAppContext(obj)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun onCreate(context: Context) {
        if (helpers.isEmpty()) {
            return
        }
        Collections.sort(helpers, InnerComparator())
        for (helper in helpers) {
            helper.onCreate(context)
        }
    }

    @JvmStatic
    fun onTerminate() {
        for (helper in helpers) {
            helper.onTerminate()
        }
    }

    @JvmStatic
    fun onLowMemory() {
        for (helper in helpers) {
            helper.onLowMemory()
        }
    }

    @JvmStatic
    fun onTrimMemory(level: Int) {
        for (helper in helpers) {
            helper.onTrimMemory(level)
        }
    }

    // Orders helpers by descending priority.
    private class InnerComparator : Comparator<IAppContext> {
        override fun compare(o1: IAppContext, o2: IAppContext): Int {
            // Example: priorities 5 and 1 give 1 - 5 = -4, so the helper with priority 5 runs
            // first.
            return (o2.priority - o1.priority)
        }
    }
}

/*
 * Tests that AppContextDispatcher sends every lifecycle call to helpers registered by class name
 * in priority order, highest first, and that names which give no IAppContext are dropped. The
 * recording helpers append to the top-level calls and contexts lists, which all tests share, so a
 * test clears them before it relies on them. The second test captures System.err and reads the
 * dispatcher's private helpers list by reflection to check that its size is unchanged.
 */
package com.dordalia.contextPlugin.api

import android.content.ComponentCallbacks2
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Shared by every RecordingAppContext instance and never reset here, so each test must clear it
 * itself.
 */
val calls = ArrayList<String>()
val contexts = ArrayList<Context>()

/**
 * Each entry is prefixed with label, so the order of entries in calls shows which helper ran
 * first.
 */
open class RecordingAppContext(private val label: String, override val priority: Int) : IAppContext {
    override fun onCreate(context: Context) {
        calls.add("$label onCreate")
        contexts.add(context)
    }

    override fun onTerminate() {
        calls.add("$label onTerminate")
    }

    override fun onLowMemory() {
        calls.add("$label onLowMemory")
    }

    override fun onTrimMemory(level: Int) {
        calls.add("$label onTrimMemory $level")
    }
}

/**
 * Priority 1 against HighAppContext's 10, so it is expected to run second even though it is
 * registered first.
 */
class LowAppContext : RecordingAppContext("low", 1)

class HighAppContext : RecordingAppContext("high", 10)

@RunWith(RobolectricTestRunner::class)
class AppContextDispatcherTest {

    @Test
    fun helpersRegisteredByNameGetLifecycleCallsHighestPriorityFirst() {
        calls.clear()
        contexts.clear()
        // The order the plugin injects them in is not their priority order.
        AppContextDispatcher.registerAppContext(LowAppContext::class.java.name)
        AppContextDispatcher.registerAppContext(HighAppContext::class.java.name)
        val application = RuntimeEnvironment.getApplication()

        AppContextDispatcher.onCreate(application)
        AppContextDispatcher.onLowMemory()
        // TRIM_MEMORY_UI_HIDDEN is 20, which is why the expected entries end in "onTrimMemory 20".
        AppContextDispatcher.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        AppContextDispatcher.onTerminate()

        assertEquals(
            listOf(
                "high onCreate", "low onCreate",
                "high onLowMemory", "low onLowMemory",
                "high onTrimMemory 20", "low onTrimMemory 20",
                "high onTerminate", "low onTerminate"
            ),
            calls
        )
        // Both helpers must receive the same Application instance that was passed to onCreate.
        assertEquals(listOf<Context>(application, application), contexts)
    }

    @Test
    fun namesThatGiveNoAppContextAreSkipped() {
        // The dispatcher's list is static and keeps the registrations of other tests, so the count
        // is compared against its value before this test rather than against zero.
        val before = registeredCount()
        val err = ByteArrayOutputStream()
        val systemErr = System.err
        // Autoflush is on, so anything printed is already in err when toString is called.
        System.setErr(PrintStream(err, true))
        try {
            // An empty name must be skipped without printing anything.
            AppContextDispatcher.registerAppContext("")
            assertEquals("", err.toString())

            // A class that cannot be found must leave a ClassNotFoundException on System.err, and
            // only that text is checked.
            AppContextDispatcher.registerAppContext("com.dordalia.contextPlugin.api.NoSuchHelper")
            assertTrue(err.toString().contains("ClassNotFoundException"))
            err.reset()

            // Any loads but is not an IAppContext, so it is skipped without any output.
            AppContextDispatcher.registerAppContext(Any::class.java.name)
            assertEquals("", err.toString())
        } finally {
            System.setErr(systemErr)
        }
        assertEquals(before, registeredCount())
    }

    private fun registeredCount(): Int {
        // get(null) works because helpers is read as a static field.
        val field = AppContextDispatcher::class.java.getDeclaredField("helpers")
        field.isAccessible = true
        return (field.get(null) as List<*>).size
    }
}

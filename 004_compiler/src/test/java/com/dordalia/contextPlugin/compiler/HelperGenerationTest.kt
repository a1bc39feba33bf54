/*
 * Compiles small Kotlin sources with the annotation processor, or with the KSP provider, and
 * checks the helper generated for each AppContext class. compile picks the processing path, helper
 * loads the generated class from the result's class loader, and assertHelperForwardsToFoo checks
 * that the build succeeded, the priority and the forwarding to Foo. Foo is compiled in both
 * successful tests, so its checks are shared.
 */
package com.dordalia.contextPlugin.compiler

import android.content.ComponentCallbacks2
import android.content.ContextWrapper
import com.dordalia.contextPlugin.api.IAppContext
import com.dordalia.contextPlugin.compiler.apt.AppContextProcessor
import com.dordalia.contextPlugin.compiler.ksp.AppContextProvider
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.tschuchort.compiletesting.JvmCompilationResult
import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import com.tschuchort.compiletesting.configureKsp
import com.tschuchort.compiletesting.useKsp2
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCompilerApi::class)
class HelperGenerationTest {

    /**
     * Foo records each call in a static list that the test reads by reflection; ${'$'} keeps a
     * literal dollar so the compiled source holds the $level template.
     */
    private val foo = SourceFile.kotlin(
        "Foo.kt", """
        package demo

        import android.content.Context
        import com.dordalia.contextPlugin.annotation.AppContext
        import com.dordalia.contextPlugin.api.IAppContext

        @AppContext(priority = 5)
        class Foo : IAppContext {
            override fun onCreate(context: Context) {
                calls.add("onCreate")
            }

            override fun onTrimMemory(level: Int) {
                calls.add("onTrimMemory ${'$'}level")
            }

            companion object {
                @JvmField
                val calls = ArrayList<String>()
            }
        }
        """
    )

    private fun compile(vararg sources: SourceFile, ksp: Boolean = false): JvmCompilationResult {
        return KotlinCompilation().apply {
            this.sources = sources.toList()
            // Lets the compiled sources see the test classpath, including the Android, annotation
            // and api classes they import.
            inheritClassPath = true
            if (ksp) {
                useKsp2()
                configureKsp {
                    symbolProcessorProviders += AppContextProvider()
                    // LaterProvider runs beside the real provider so a type appears only from the
                    // second KSP round on.
                    symbolProcessorProviders += LaterProvider()
                    // Compiles KSP's output too, so the generated helpers can be loaded from the
                    // result.
                    withCompilation = true
                }
            } else {
                annotationProcessors = listOf(AppContextProcessor())
            }
        }.compile()
    }

    private fun helper(result: JvmCompilationResult, simpleName: String): IAppContext {
        // For Foo this loads HELPER_CLASS_PACKAGE + ".Foo$$Helper"; the escaped \$\$ yields a
        // literal double dollar.
        val cls = result.classLoader.loadClass("${GlobalConfig.HELPER_CLASS_PACKAGE}.$simpleName\$\$Helper")
        // Needs a no-argument constructor on the generated helper.
        return cls.getDeclaredConstructor().newInstance() as IAppContext
    }

    private fun assertHelperForwardsToFoo(result: JvmCompilationResult) {
        // Passing the messages as the failure text shows the compiler errors when the build fails.
        assertEquals(result.messages, KotlinCompilation.ExitCode.OK, result.exitCode)
        val helper = helper(result, "Foo")
        assertEquals(5, helper.priority)
        // Any Context will do, since Foo ignores it.
        helper.onCreate(ContextWrapper(null))
        // TRIM_MEMORY_BACKGROUND is 40 on Android, which gives "onTrimMemory 40" below.
        helper.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        // @JvmField makes calls a static field of demo.Foo, so get(null) reads it without an
        // instance.
        val calls = result.classLoader.loadClass("demo.Foo").getField("calls").get(null)
        // An exact match expects the list to hold only this test's two calls.
        assertEquals(listOf("onCreate", "onTrimMemory 40"), calls)
    }

    @Test
    fun kaptHelperReportsPriorityAndForwardsCalls() {
        // Bar sets no priority and implements a second interface, so an extra supertype must not
        // block generation.
        val bar = SourceFile.kotlin(
            "Bar.kt", """
            package demo

            @com.dordalia.contextPlugin.annotation.AppContext
            class Bar : com.dordalia.contextPlugin.api.IAppContext, Comparable<Bar> {
                override fun compareTo(other: Bar) = 0
            }
            """
        )
        val result = compile(foo, bar)
        assertHelperForwardsToFoo(result)
        // With no priority argument the helper reports 0.
        assertEquals(0, helper(result, "Bar").priority)
    }

    @Test
    fun kaptRejectsWhatIsNotAnAppContextClass() {
        val plain = SourceFile.kotlin(
            "Plain.kt", """
            package demo

            @com.dordalia.contextPlugin.annotation.AppContext(priority = 1)
            class Plain : Runnable {
                override fun run() {}
            }
            """
        )
        // Plain carries the annotation but does not implement IAppContext, so the build must fail
        // with the message checked below.
        val plainResult = compile(plain)
        assertNotEquals(KotlinCompilation.ExitCode.OK, plainResult.exitCode)
        assertTrue(
            plainResult.messages,
            plainResult.messages.contains("demo.Plain must implements interface com.dordalia.contextPlugin.api.IAppContext")
        )

        val marker = SourceFile.kotlin(
            "Marker.kt", """
            package demo

            @com.dordalia.contextPlugin.annotation.AppContext
            annotation class Marker
            """
        )
        // An annotation class is rejected with its own message.
        val markerResult = compile(marker)
        assertNotEquals(KotlinCompilation.ExitCode.OK, markerResult.exitCode)
        assertTrue(markerResult.messages, markerResult.messages.contains("can only be used in class"))
    }

    @Test
    fun kspHelperReportsPriorityAndForwardsCalls() {
        // Qux gets IAppContext through its base class, and names a type that only the second round has.
        val qux = SourceFile.kotlin(
            "Qux.kt", """
            package demo

            abstract class Base : com.dordalia.contextPlugin.api.IAppContext

            @com.dordalia.contextPlugin.annotation.AppContext(priority = 3)
            class Qux : Base(), Runnable {
                val later: Later? = null

                override fun run() {}
            }
            """
        )
        // Passes only if the Qux helper is still generated even though demo.Later cannot be
        // resolved in the first round.
        val result = compile(foo, qux, ksp = true)
        assertHelperForwardsToFoo(result)
        assertEquals(3, helper(result, "Qux").priority)
    }

    /** Writes demo.Later in the first round, so a class that names it is valid from the second round on. */
    private class LaterProvider : SymbolProcessorProvider {
        override fun create(environment: SymbolProcessorEnvironment) = object : SymbolProcessor {
            // process runs once per round; the flag stops a later round from creating demo.Later a
            // second time.
            private var written = false

            override fun process(resolver: Resolver): List<KSAnnotated> {
                if (!written) {
                    // Dependencies(false) ties the generated file to no input source.
                    environment.codeGenerator.createNewFile(Dependencies(false), "demo", "Later")
                        .use { it.write("package demo\n\nclass Later\n".toByteArray()) }
                    written = true
                }
                // Defers no symbols, so this provider adds nothing to later rounds.
                return emptyList()
            }
        }
    }
}

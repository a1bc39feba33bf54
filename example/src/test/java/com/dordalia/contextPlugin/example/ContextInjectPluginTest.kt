/*
 * Uses the helpers in Example.kt to test three things. Only an application project gets the
 * plugin's transform. The transformed AppContextDispatcher.init registers every helper, so
 * lifecycle calls reach them highest priority first. When the inputs hold no helpers, the register
 * class comes out byte for byte unchanged and earlier outputs do not linger.
 */
package com.dordalia.contextPlugin.example

import com.dordalia.contextPlugin.ContextInjectPlugin
import com.dordalia.contextPlugin.ContextTransform
import com.dordalia.contextPlugin.GlobalConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ContextInjectPluginTest {

  @get:Rule
  val tmp = TemporaryFolder()

  @Test
  fun onlyAnApplicationProjectGetsTheTransform() {
    // The default plugin id is com.android.application.
    val app = registeredTransforms(androidProject(tmp.newFolder()))
    assertEquals(1, app.size)
    assertTrue(app.single() is ContextTransform)

    // A library project must get no transform at all.
    val library = registeredTransforms(androidProject(tmp.newFolder(), "com.android.library"))
    assertEquals(emptyList<Any>(), library)
  }

  @Test
  fun transformedInitRegistersEachHelper() {
    val outputs = runTransform(ContextTransform(), listOf(appClassesDir), listOf(apiJar), tmp.newFolder())

    val out = ByteArrayOutputStream()
    val systemOut = System.out
    // PrintingAppContext reports its calls with println, so stdout is captured and restored in
    // finally.
    System.setOut(PrintStream(out, true))
    try {
      startApp(outputs)
    } finally {
      System.setOut(systemOut)
    }
    // CrashReportAppContext has priority 10 and ImageCacheAppContext has 1, so CrashReport comes
    // first in every pair.
    assertEquals(
        listOf(
            "CrashReportAppContext onCreate", "ImageCacheAppContext onCreate",
            "CrashReportAppContext onLowMemory", "ImageCacheAppContext onLowMemory",
            "CrashReportAppContext onTrimMemory 20", "ImageCacheAppContext onTrimMemory 20",
            "CrashReportAppContext onTerminate", "ImageCacheAppContext onTerminate"
        ),
        out.toString().lines().filter { it.isNotEmpty() }
    )
  }

  @Test
  fun withoutHelpersTheRegisterClassStaysAsItWas() {
    // Both runs write to the same directory, so the second run has to clear what the first one
    // left there.
    val outputDir = tmp.newFolder()
    // The earlier run's classes, here the helpers, leave the output when their input is gone.
    runTransform(ContextTransform(), listOf(appClassesDir), listOf(apiJar), outputDir)
    // The second run has no class directories, only the api jar, so no helpers are present.
    val outputs = runTransform(ContextTransform(), emptyList(), listOf(apiJar), outputDir)

    // Only the second run's outputs may remain in the directory.
    assertEquals(outputs, outputDir.listFiles()!!.toList())
    // Without helpers, the register class must match the api jar's copy exactly.
    assertArrayEquals(registerClass(apiJar), registerClass(outputs.single()))
  }

  private fun registerClass(jar: File): ByteArray {
    return JarFile(jar).use { it.getInputStream(it.getJarEntry(GlobalConfig.REGISTER_CLASS_FILE_NAME)).readBytes() }
  }
}

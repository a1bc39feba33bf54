/*
 * Runs the plugin end to end outside a real build. It creates a Gradle test project with an
 * Android plugin and ContextInjectPlugin applied, then takes the transform the plugin registered.
 * That transform runs over the example's compiled class directory and the api jar, using
 * hand-built inputs and an output provider. Finally, the outputs are loaded into a fresh class
 * loader and AppContextDispatcher's init and lifecycle methods are called by reflection. main
 * chains androidProject, registeredTransforms, runTransform and startApp in that order, and the
 * plugin tests reuse the same functions.
 */
package com.dordalia.contextPlugin.example

import android.content.ComponentCallbacks2
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.dordalia.contextPlugin.ContextInjectPlugin
import com.dordalia.contextPlugin.api.AppContextDispatcher
import java.io.File
import java.net.URLClassLoader
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/** The tiny app's compiled classes, with the helpers that kapt generated for them. */
val appClassesDir = codeSource(CrashReportAppContext::class.java)

/** The api jar, which holds the register class. */
val apiJar = codeSource(AppContextDispatcher::class.java)

/**
 * Resolves the directory or jar that a class was loaded from. Going through toURI turns an escaped
 * URL into a usable file path.
 */
private fun codeSource(cls: Class<*>) = File(cls.protectionDomain.codeSource.location.toURI())

/**
 * As Gradle: a project with the given Android plugin, then ContextInjectPlugin.
 */
fun androidProject(projectDir: File, androidPluginId: String = "com.android.application"): Project {
  val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
  // The Android plugin is applied first, and ContextInjectPlugin only after it.
  project.pluginManager.apply(androidPluginId)
  project.pluginManager.apply(ContextInjectPlugin::class.java)
  return project
}

fun registeredTransforms(project: Project): List<Transform> {
  // Returns the transforms that plugins registered on the Android extension, in registration
  // order.
  return project.extensions.getByType(BaseExtension::class.java).transforms
}

/**
 * As AGP: runs the transform over the class directories and jars, and returns the output locations.
 */
fun runTransform(transform: Transform, directories: List<File>, jars: List<File>, outputDir: File): List<File> {
  val outputs = ArrayList<File>()
  // Each location handed out is recorded, so the caller learns exactly where the transform wrote.
  // JAR format gets ".jar" added to the transform's name; other formats use a directory with that
  // name.
  val outputProvider = object : TransformOutputProvider {
    override fun deleteAll() {
      // Wipes the whole output directory, including anything left by an earlier run into the same
      // directory.
      outputDir.deleteRecursively()
    }

    override fun getContentLocation(
        name: String, types: MutableSet<QualifiedContent.ContentType>,
        scopes: MutableSet<in QualifiedContent.Scope>, format: Format
    ): File {
      val location = File(outputDir, if (format == Format.JAR) "$name.jar" else name)
      outputs.add(location)
      return location
    }
  }
  val input = object : TransformInput {
    // Every file is wrapped in ContentInput, which serves as both a jar input and a directory
    // input.
    override fun getJarInputs(): Collection<JarInput> = jars.map { ContentInput(it, transform) }

    override fun getDirectoryInputs(): Collection<DirectoryInput> = directories.map { ContentInput(it, transform) }
  }
  // The builder gets a null context, and the invocation carries only the inputs and the output
  // provider.
  val invocation = TransformInvocationBuilder(null)
      .addInputs(listOf(input))
      .addOutputProvider(outputProvider)
      .build()
  transform.transform(invocation)
  return outputs
}

/**
 * Reports every input as NOTCHANGED with no changed files, and hands back the transform's own
 * input types and scopes.
 */
private class ContentInput(private val file: File, private val transform: Transform) : JarInput, DirectoryInput {
  override fun getName(): String = file.name

  override fun getFile(): File = file

  override fun getContentTypes(): MutableSet<QualifiedContent.ContentType> = transform.inputTypes

  override fun getScopes(): MutableSet<in QualifiedContent.Scope> = transform.scopes

  override fun getStatus(): Status = Status.NOTCHANGED

  override fun getChangedFiles(): Map<File, Status> = emptyMap()
}

/**
 * As Android: loads the transform's outputs in a fresh class loader and makes the Application's calls.
 */
fun startApp(outputs: List<File>) {
  // The class path is the transform outputs, plus the locations of android.content.Context and of
  // the Kotlin standard library.
  val classPath = outputs + codeSource(android.content.Context::class.java) + codeSource(Unit::class.java)
  // With the platform loader as parent, classes on this process's class path are not visible.
  // AppContextDispatcher and the helpers therefore load from the transform outputs.
  val loader = URLClassLoader(classPath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
  val contextClass = loader.loadClass("android.content.Context")
  // Builds a ContextWrapper with a null base through the new loader, because Context here is the
  // new loader's class, not this process's.
  val context = loader.loadClass("android.content.ContextWrapper").getConstructor(contextClass).newInstance(null)
  // Loaded by name, so the transformed copy is used and not the dispatcher already loaded in this
  // process.
  val dispatcher = loader.loadClass(AppContextDispatcher::class.java.name)
  // init runs before onCreate, matching the order that the tests expect registration and dispatch
  // to happen in.
  dispatcher.getMethod("init").invoke(null)
  dispatcher.getMethod("onCreate", contextClass).invoke(null, context)
  dispatcher.getMethod("onLowMemory").invoke(null)
  // javaPrimitiveType selects the int overload; TRIM_MEMORY_UI_HIDDEN is 20.
  dispatcher.getMethod("onTrimMemory", Int::class.javaPrimitiveType).invoke(null, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
  dispatcher.getMethod("onTerminate").invoke(null)
}

fun main() {
  val workDir = File(appClassesDir.parentFile, "example")
  println("--> Gradle: com.android.application, then ContextInjectPlugin")
  // single() fails unless the plugin registered exactly one transform.
  val transform = registeredTransforms(androidProject(File(workDir, "project"))).single()
  println("--> AGP: ${transform.name} over ${appClassesDir.name}/ and ${apiJar.name}")
  val outputs = runTransform(transform, listOf(appClassesDir), listOf(apiJar), File(workDir, "transform"))
  println("--> Android: AppContextDispatcher.init(), onCreate, onLowMemory, onTrimMemory(20), onTerminate")
  startApp(outputs)
  // Gradle leaves threads running.
  exitProcess(0)
}

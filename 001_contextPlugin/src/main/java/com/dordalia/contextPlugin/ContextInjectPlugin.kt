/*
 * Registers ContextTransform with the Android build, but only when the application plugin is
 * already applied to the project at the time apply runs.
 */
package com.dordalia.contextPlugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

class ContextInjectPlugin : Plugin<Project> {

  override fun apply(project: Project) {
    val isApp = project.plugins.hasPlugin(AppPlugin::class.java)
    if (isApp) {
      println("-->ContextInject plugin 入口")
      val android = project.extensions.getByType(AppExtension::class.java)
      android.registerTransform(ContextTransform())
    }
  }
}

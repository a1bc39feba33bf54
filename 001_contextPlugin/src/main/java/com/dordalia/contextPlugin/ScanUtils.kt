/*
 * Decides which inputs hold helper classes and remembers where the dispatcher class sits, for the
 * later rewrite.
 */
package com.dordalia.contextPlugin

import java.io.File
import java.util.jar.JarFile

object ScanUtils {

  /**
   * The last output jar found with the dispatcher entry; if several jars contain it, the one
   * scanned last wins.
   */
  var FILE_CONTAINS_INIT_CLASS: File? = null

  fun isTargetProxyClass(file: File): Boolean {
    return Regex(GlobalConfig.REGEX_PROXY_CLASS).matches(
        file.name
    )
  }

  fun scanJar(jarFile: File, destFile: File): List<String> {
    val classList = ArrayList<String>()
    val jar = JarFile(jarFile)
    val enumeration = jar.entries()
    while (enumeration.hasMoreElements()) {
      val jarEntryName = enumeration.nextElement().name
      if (jarEntryName == GlobalConfig.REGISTER_CLASS_FILE_NAME) {
        println("-->找到需要注入的类:${jarEntryName}, jar 包:${destFile.name}")
        FILE_CONTAINS_INIT_CLASS = destFile
      } else if (jarEntryName.startsWith(GlobalConfig.PROXY_CLASS_PACKAGE_NAME)) {
        val className = jarEntryName.substring(jarEntryName.lastIndexOf("/") + 1)
        if (className.isNotEmpty()) {
          println("-->找到目标类:${className}")
          classList.add(className)
        }
      }
    }
    jar.close()

    return classList
  }

  fun shouldProcessPreDexJar(path: String): Boolean {
    return !path.contains("com.android.support") && !path.contains("/android/m2repository")
  }

}

/*
 * Runs as a non-incremental build transform that copies every class directory and jar to its
 * output location while collecting helper class names. Class files in directories are matched by
 * file name. Jars outside the support repositories are scanned by ScanUtils, which also records
 * the output jar that holds the dispatcher class. ContextCodeInject rewrites that jar only after
 * all inputs are copied, because it edits the copied file in place.
 */
package com.dordalia.contextPlugin

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FileUtils

class ContextTransform : Transform() {

  override fun getName(): String {
    return this.javaClass.simpleName
  }

  override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
    return TransformManager.CONTENT_CLASS
  }

  override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
    return TransformManager.SCOPE_FULL_PROJECT
  }

  override fun isIncremental(): Boolean {
    // Every run copies and scans all inputs, so none is incremental.
    return false
  }

  override fun transform(transformInvocation: TransformInvocation) {
    super.transform(transformInvocation)
    println("-->ContextInject plugin start to transform")
    // The outputs of inputs that are gone since the last run go with the rest.
    if (!transformInvocation.isIncremental) {
      transformInvocation.outputProvider.deleteAll()
    }

    val proxyContextClassList = ArrayList<String>()

    transformInvocation.inputs.forEach {
      it.directoryInputs.forEach {
        // Directory classes are matched on the file name alone, so their package is not checked
        // here.
        if (it.file.isDirectory) {
          it.file.walk(FileWalkDirection.TOP_DOWN).forEach {
            if (ScanUtils.isTargetProxyClass(it)) {
              println("-->找到目标类:${it.name}")
              proxyContextClassList.add(it.name)
            }
          }
        }
        val dest = transformInvocation.outputProvider.getContentLocation(
            it.name, it.contentTypes, it.scopes, Format.DIRECTORY
        )
        FileUtils.copyDirectory(it.file, dest)
      }
      it.jarInputs.forEach {
        var jarName = it.name
        // Hashing the absolute path keeps jars with the same name apart, for example two
        // classes.jar inputs become classes plus two different hashes.
        val md5Name = DigestUtils.md5Hex(it.file.absolutePath)
        if (jarName.endsWith(".jar")) {
          jarName = jarName.substring(0, jarName.length - 4)
        }
        val dest = transformInvocation.outputProvider.getContentLocation(
            jarName + md5Name, it.contentTypes, it.scopes, Format.JAR
        )
        // Jars whose path contains the support library or the local m2repository are copied
        // without being scanned.
        if (it.file.absolutePath.endsWith(".jar") && ScanUtils.shouldProcessPreDexJar(
                it.file.absolutePath
            )
        ) {
          // scanJar gets dest rather than the input, so the recorded dispatcher location is the
          // copy that copyFile writes next.
          val scanResultList = ScanUtils.scanJar(it.file, dest)
          proxyContextClassList.addAll(scanResultList)
        }
        FileUtils.copyFile(it.file, dest)
      }
    }

    // When no helper classes are found, the dispatcher jar stays exactly as copied.
    if (proxyContextClassList.isNotEmpty()) {
      ContextCodeInject(proxyContextClassList).execute()
    }

    println("-->ContextInject plugin stop to transform")
  }
}

/*
 * Rewrites the jar recorded by ScanUtils so that the dispatcher class calls its registration
 * method once for each collected helper class. execute streams every entry of that jar into a
 * sibling .opt file, sends only the dispatcher's class file through ClassContextInjectVisitor, and
 * then puts the .opt file in place of the original. The visitor wraps each method named init in
 * LoadContextInjectMethodAdapter, whose entry hook reads the outer instance's
 * proxyContextClassList.
 */
package com.dordalia.contextPlugin

import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import org.apache.commons.io.IOUtils
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class ContextCodeInject {

  /**
   * File names such as Foo$$Helper.class; each one becomes one registration call at the top of
   * init, in list order.
   */
  val proxyContextClassList: List<String>

  constructor(proxyContextClassList: List<String>) {
    this.proxyContextClassList = proxyContextClassList
  }

  fun execute() {
    println("-->开始执行ASM方法")
    // Nothing is rewritten when no scanned jar held the dispatcher class; ScanUtils.scanJar fills
    // this field during the transform.
    val file = ScanUtils.FILE_CONTAINS_INIT_CLASS ?: return
    val optJar = File(file.parent, file.name + ".opt")
    if (optJar.exists()) {
      optJar.delete()
    }

    val jarFile = JarFile(file)
    val enumeration = jarFile.entries()
    val jarOutputStream = JarOutputStream(FileOutputStream(optJar))
    jarFile.use {
      jarOutputStream.use {
        while (enumeration.hasMoreElements()) {
          val jarEntry = enumeration.nextElement()
          val entryName = jarEntry.name
          // A fresh entry carries only the name, so the rewritten dispatcher class does not
          // inherit the sizes stored for the old bytes.
          val zipEntry = ZipEntry(entryName)
          val inputStream = jarFile.getInputStream(jarEntry)
          jarOutputStream.putNextEntry(zipEntry)
          inputStream.use {
            if (entryName == GlobalConfig.REGISTER_CLASS_FILE_NAME) {
              println("-->Insert register code to class:$entryName")
              val classReader = ClassReader(it)
              // COMPUTE_MAXS recomputes the stack size, since each injected LDC pushes one extra
              // value.
              val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
              val classVisitor = ClassContextInjectVisitor(classWriter)
              // AdviceAdapter works on expanded frames, so EXPAND_FRAMES is required here.
              classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES)
              jarOutputStream.write(classWriter.toByteArray())
            } else {
              jarOutputStream.write(IOUtils.toByteArray(it))
            }
          }
          jarOutputStream.closeEntry()
        }
      }
    }

    // The original is replaced only after both streams are closed, so the .opt file is complete
    // when it is renamed.
    if (file.exists()) {
      file.delete()
    }

    optJar.renameTo(file)
  }

  inner class ClassContextInjectVisitor(classVisitor: ClassVisitor) :
    ClassVisitor(ASM_API, classVisitor) {
    private val visitor: ClassVisitor

    init {
      this.visitor = classVisitor
    }

    override fun visitMethod(
        access: Int, name: String?, desc: String?, signature: String?, exceptions: Array<out String>?
    ): MethodVisitor {
      println("-->ContextInject plugin visit method: $name")
      var methodVisitor = visitor.visitMethod(access, name, desc, signature, exceptions)
      // Only methods named exactly init are wrapped; every other method is passed through
      // unchanged.
      if (name == "init") {
        methodVisitor = LoadContextInjectMethodAdapter(methodVisitor, access, name, desc)
      }
      return methodVisitor
    }

  }

  inner class LoadContextInjectMethodAdapter(
      mv: MethodVisitor, access: Int, name: String?, desc: String?
  ) : AdviceAdapter(ASM_API, mv, access, name, desc) {

    override fun onMethodEnter() {
      super.onMethodEnter()
      // For Foo$$Helper.class this emits the equivalent of
      // AppContextDispatcher.registerAppContext("com.dordalia.contextPlugin.compiler.helper.Foo$$Helper"),
      // placed before the method's own code.
      proxyContextClassList.forEach {
        // drop the trailing ".class" from the file name
        val fullClassName =
            "${GlobalConfig.PROXY_CLASS_PACKAGE_NAME.replace("/", ".")}.${it.substring(0, it.length - 6)}"
        println("-->full classname = $fullClassName")
        mv.visitLdcInsn(fullClassName)
        mv.visitMethodInsn(
            INVOKESTATIC, GlobalConfig.INJECT_CLASS_NAME, GlobalConfig.INJECT_METHOD_NAME,
            GlobalConfig.INJECT_PARAMS_DESC, false
        )
      }
    }
  }

  companion object {

    const val ASM_API = Opcodes.ASM5

  }

}

/*
 * Validates every element annotated with ContextInject and generates a proxy class for each one.
 * Elements must be classes that directly implement IContextInjectCallback. Each valid class goes
 * to ContextInjectProxyClassCreator, together with the Filer and the type mirror of
 * android.content.Context. Any failed check throws a RuntimeException, which aborts compilation.
 * The framework must call init before process, because process reads the lateinit fields.
 */
package com.dordalia.contextPlugin.compiler.apt

import com.google.auto.service.AutoService
import com.dordalia.contextPlugin.annotation.ContextInject
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.Processor
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.lang.model.SourceVersion
import javax.lang.model.element.TypeElement
import javax.lang.model.util.Elements

/**
 * Apt注解处理器
 */
@SupportedAnnotationTypes("com.dordalia.contextPlugin.annotation.ContextInject")
@AutoService(Processor::class)
class ContextInjectProcessor : AbstractProcessor() {

    /**
     * Assigned in init; reading either field before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFiler: Filer
    private lateinit var mElements: Elements

    /**
     * 拿到运行时环境，对于文件操作最重要的是拿到文件操作类[Filer]
     * 对于元素操作的是拿到元素工具类[Elements]，他可以获得元素的描述信息
     */
    override fun init(processingEnvironment: ProcessingEnvironment?) {
        super.init(processingEnvironment)
        mFiler = processingEnv.filer
        mElements = processingEnv.elementUtils
    }

    /**
     * The framework reads this returned set; it names the same annotation as the class-level
     * annotation.
     */
    override fun getSupportedAnnotationTypes(): MutableSet<String> {
        val types = linkedSetOf<String>()
        types.add(ContextInject::class.java.canonicalName)
        return types
    }

    /** 运行的jdk版本  */
    override fun getSupportedSourceVersion(): SourceVersion {
        return SourceVersion.RELEASE_17
    }

    /**
     * 注解处理的核心方法
     * 检查所有标有@ContextInject注解的类，并为其生成代理类代码
     */
    override fun process(set: MutableSet<out TypeElement>?, roundEnvironment: RoundEnvironment): Boolean {
        // Resolved again each round; if Context cannot be found, getTypeElement yields null and
        // asType throws.
        val typeContext = mElements.getTypeElement("android.content.Context").asType()
        // 获取所有标注了@ContextInject的类元素
        val elements = roundEnvironment.getElementsAnnotatedWith(ContextInject::class.java)
        for (element in elements) {
            // ElementKind.isClass is also true for enums and records, so those pass this check.
            if (element.kind.isClass) {
                // 输出类名
                val typeElement = element as TypeElement
                val fullClassName = typeElement.qualifiedName.toString()
                println("process class name : $fullClassName")
                // 检查类是否实现了IContextInjectCallback接口
                val mirrorList = typeElement.interfaces
                if (mirrorList.isEmpty()) {
                    throw RuntimeException("$fullClassName must implements interface " +
                            "com.dordalia.contextPlugin.api.IContextInjectCallback")
                }

                var checkInterfaceFlag = false
                for (mirror in mirrorList) {
                    // Compares against the mirror's string form, which for a plain interface is
                    // its fully qualified name.
                    if ("com.dordalia.contextPlugin.api.IContextInjectCallback" == mirror.toString()) {
                        checkInterfaceFlag = true
                    }
                }

                if (!checkInterfaceFlag) {
                    throw RuntimeException("$fullClassName must implements interface " +
                            "com.dordalia.contextPlugin.api.IContextInjectCallback")
                }

                // 开始创建代理类代码
                println("$fullClassName start to generate proxy class code.")
                // A false result means the proxy source was not written, so the build is failed
                // instead of continuing.
                if (!ContextInjectProxyClassCreator.generateProxyClassCode(typeElement, mFiler, typeContext)) {
                    throw RuntimeException("$fullClassName proxy class code could not be written.")
                }
            } else {
                throw RuntimeException("Annotation ContextInject can only be used in class.")
            }
        }
        // Returning true claims ContextInject, so later processors are not offered it.
        return true
    }
}

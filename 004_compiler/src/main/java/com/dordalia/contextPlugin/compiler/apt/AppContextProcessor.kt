/*
 * Annotation processor that, in each round, collects the classes annotated with AppContext, checks
 * that each one directly implements the lifecycle interface, and passes them to
 * HelperClassCreator, which writes one helper per class. An annotated element that is not a class,
 * or a class without that interface, stops the build with a RuntimeException. The Filer set in
 * init is what the generator writes through, so init has to run before process.
 */
package com.dordalia.contextPlugin.compiler.apt

import com.google.auto.service.AutoService
import com.dordalia.contextPlugin.annotation.AppContext
import com.dordalia.contextPlugin.compiler.GlobalConfig
import java.util.ArrayList
import java.util.LinkedHashSet
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.Processor
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.lang.model.SourceVersion
import javax.lang.model.element.TypeElement
import javax.lang.model.type.TypeMirror
import javax.lang.model.util.Elements

@SupportedAnnotationTypes(GlobalConfig.ANNOTATION_CLASS_QUALIFIED_NAME)
@AutoService(Processor::class)
class AppContextProcessor : AbstractProcessor() {

    private lateinit var mFiler: Filer

    private lateinit var mElements: Elements

    override fun init(processingEnvironment: ProcessingEnvironment?) {
        super.init(processingEnvironment)
        mFiler = processingEnv.filer
        mElements = processingEnv.elementUtils
    }

    override fun getSupportedSourceVersion(): SourceVersion {
        return SourceVersion.RELEASE_17
    }

    /**
     * Rounds with no annotated elements pass an empty list, and the creator then writes nothing.
     * Returning true claims the annotation, so later processors do not get it.
     */
    override fun process(set: MutableSet<out TypeElement>?, roundEnvironment: RoundEnvironment): Boolean {
        val affectedClasses: MutableList<TypeElement> = ArrayList()
        for (ele in roundEnvironment.getElementsAnnotatedWith(AppContext::class.java)) {
            // isClass is also true for enum kinds, so an annotated enum passes this check.
            if (ele.kind.isClass) {
                val clazz = ele as TypeElement
                val fullClassName = clazz.qualifiedName.toString()
                println("process class name : $fullClassName")
                // Only interfaces declared directly on the class are listed, so an interface
                // inherited from a superclass does not count.
                val interfaces: List<TypeMirror?> = clazz.interfaces
                if (interfaces.isEmpty()) {
                    throw RuntimeException("$fullClassName must implements interface ${GlobalConfig.APP_LIFECYCLE_INTERFACE_QUALIFIED_NAME}")
                }
                var checkInterfaceFlag = false
                for (interfaceName in interfaces) {
                    // The type's string form is compared, so a parameterised interface written
                    // with type arguments would not equal the plain qualified name.
                    if (GlobalConfig.APP_LIFECYCLE_INTERFACE_QUALIFIED_NAME == interfaceName.toString()) {
                        checkInterfaceFlag = true
                    }
                }
                if (!checkInterfaceFlag) {
                    throw RuntimeException("$fullClassName must implements interface ${GlobalConfig.APP_LIFECYCLE_INTERFACE_QUALIFIED_NAME}")
                }

                affectedClasses.add(clazz)
            } else {
                throw RuntimeException("Annotation ContextInject can only be used in class.")
            }
        }

        HelperClassCreator.create(affectedClasses, mFiler)
        return true
    }

    override fun getSupportedAnnotationTypes(): MutableSet<String> {
        val types: MutableSet<String> = LinkedHashSet()
        types.add(AppContext::class.java.canonicalName)
        return types
    }
}

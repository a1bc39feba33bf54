/*
 * Turns each annotated class declaration into a generated Kotlin source file holding an internal
 * helper class in GlobalConfig.HELPER_CLASS_PACKAGE. The helper's supertypes come from the
 * declaration's whole supertype tree, and its priority comes from the class's own AppContext
 * annotation. Its onCreate, onLowMemory, onTerminate and onTrimMemory overrides each forward the
 * call and its arguments to a private instance of the annotated class, built with its no-argument
 * constructor. KotlinPoet builds each file in memory, and the KSP code generator writes it out.
 */
package com.dordalia.contextPlugin.compiler.ksp

import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.dordalia.contextPlugin.annotation.AppContext
import com.dordalia.contextPlugin.compiler.GlobalConfig
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.MemberName
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.ksp.toClassName

object HelperClassGenerator {
    /**
     * These strings become the names of the members emitted into each helper, so they must match
     * the members the lifecycle interface declares for the generated overrides to compile.
     */
    private const val PROPERTY_INSTANCE = "instance"
    private const val PROPERTY_PRIORITY = "priority"
    private const val METHOD_ON_CREATE = "onCreate"
    private const val METHOD_ON_TERMINATE = "onTerminate"
    private const val METHOD_ON_LOW_MEMORY = "onLowMemory"
    private const val METHOD_ON_TRIM_MEMORY = "onTrimMemory"

    /**
     * The generated methods refer to the helper's instance property through this member.
     */
    private val instance by lazy { MemberName("", PROPERTY_INSTANCE) }

    fun generate(
        codeGenerator: CodeGenerator,
        logger: KSPLogger,
        targetSymbols: List<KSClassDeclaration>,
    ) {
        // One file and one helper class are produced for each declaration, and an empty list
        // writes nothing.
        for (declaration in targetSymbols) {
            val simpleName = getHelperClassSimpleName(declaration)
            val spec = FileSpec.builder(
                GlobalConfig.HELPER_CLASS_PACKAGE,
                simpleName
            ).addType(getHelperClass(declaration)).build()
            // Dependencies.ALL_FILES ties the output to every source file, so incremental KSP
            // regenerates it whenever any input changes.
            codeGenerator.createNewFile(
                Dependencies.ALL_FILES,
                spec.packageName,
                spec.name
            ).use {
                // The rendered source text is written as bytes, and use closes the stream when
                // this block ends, even if the write throws.
                it.write(spec.toString().toByteArray())
                logger.info("$simpleName generated")
            }
        }
    }

    // Helper implements IAppContext, found among all the supertypes, and delegates to an instance
    // of the annotated class
    private fun getHelperClass(declaration: KSClassDeclaration): TypeSpec {
        val superinterfaces = mutableListOf<ClassName>()
        var appContextSuperinterface: ClassName? = null
        // Every supertype is checked, whether direct or inherited, so a class that gets the
        // lifecycle interface through a parent still matches.
        declaration.getAllSuperTypes().forEach {
            val className = it.toClassName()
            // Only the simple name is compared, so the interface's package does not matter; if
            // several supertypes match, all are added and the last one sets the type of the
            // instance property.
            if (GlobalConfig.APP_LIFECYCLE_INTERFACE_SIMPLE_NAME == className.simpleName) {
                superinterfaces.add(className)
                appContextSuperinterface = className
            }
        }
        val appContextName = declaration.toClassName()
        val builder = TypeSpec.classBuilder(getHelperClassSimpleName(declaration))
            .addModifiers(KModifier.INTERNAL)
            .addSuperinterfaces(superinterfaces)
        appContextSuperinterface?.let {
            builder.addProperty(
                PropertySpec.builder(PROPERTY_INSTANCE, it, KModifier.PRIVATE)
                    .initializer("%T()", appContextName).build()
            )
        }
        return builder
            .addProperty(getPriorityProperty(declaration))
            .addFunction(getOnCreateMethod())
            .addFunction(getOnLowMemoryMethod())
            .addFunction(getOnTerminateMethod())
            .addFunction(getOnTrimMemoryMethod())
            .build()
    }

    private fun getHelperClassSimpleName(declaration: KSClassDeclaration): String {
        // For a class Foo, the helper is named Foo followed by GlobalConfig.PROXY_CLASS_SUFFIX.
        return declaration.toClassName().simpleName + GlobalConfig.PROXY_CLASS_SUFFIX
    }

    private fun getPriorityProperty(declaration: KSClassDeclaration): PropertySpec {
        // Stays AppContext.DEFAULT_PRIORITY unless the annotation carries an Int argument named
        // AppContext.PRIORITY.
        var priority = AppContext.DEFAULT_PRIORITY
        // Annotations are matched by their short name only, without resolving their type.
        declaration.annotations.forEach { annotation ->
            if (annotation.shortName.asString() == AppContext::class.simpleName) {
                annotation.arguments.forEach {
                    if (AppContext.PRIORITY == it.name?.asString() && it.value is Int) {
                        priority = it.value as Int
                        return@forEach
                    }
                }
            }

        }
        // %L emits the number as a literal, so a priority of 5 renders as an override property
        // initialised to 5.
        return PropertySpec.builder(PROPERTY_PRIORITY, Int::class.java, KModifier.OVERRIDE)
            .initializer("%L", priority)
            .build()
    }

    private fun getOnCreateMethod(): FunSpec {
        // Context is referred to by its package and class name, so the processor needs no Android
        // dependency to emit it.
        val context = ClassName("android.content", "Context")
        return FunSpec.builder(METHOD_ON_CREATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("context", context)
            .addStatement("%M.onCreate(context)", instance)
            .build()
    }

    private fun getOnLowMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_LOW_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addStatement("%M.onLowMemory()", instance)
            .build()
    }

    private fun getOnTerminateMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TERMINATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addStatement("%M.onTerminate()", instance)
            .build()
    }

    private fun getOnTrimMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TRIM_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("level", Int::class.java)
            .addStatement("%M.onTrimMemory(level)", instance)
            .build()
    }
}

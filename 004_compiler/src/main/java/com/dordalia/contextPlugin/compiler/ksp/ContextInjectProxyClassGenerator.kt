/*
 * Generates a Kotlin proxy source for each annotated class, delegating to one instance of that
 * class through the IContextInjectCallback interface. generate builds each proxy with KotlinPoet.
 * It finds the interface among the class's supertypes and adds a private property holding a new
 * instance of the class. It also adds a priority override read from that instance and overrides
 * that forward onCreate, onLowMemory, onTerminate and onTrimMemory to it. Each private helper
 * builds one forwarding function, and the finished file is written through KSP's CodeGenerator.
 */
package com.dordalia.contextPlugin.compiler.ksp

import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.MemberName
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.ksp.toClassName
import java.io.OutputStream
import kotlin.io.use

object ContextInjectProxyClassGenerator {

    private const val PROPERTY_CONTEXT_INJECT_CALLBACK = "mContextInjectCallback"
    private const val FIELD_PRIORITY = "priority"

    private const val METHOD_ON_CREATE = "onCreate"
    private const val METHOD_ON_TERMINATE = "onTerminate"
    private const val METHOD_ON_LOW_MEMORY = "onLowMemory"
    private const val METHOD_ON_TRIM_MEMORY = "onTrimMemory"

    /**
     * The package is empty, so %M emits only the bare name, and the generated bodies refer to the
     * proxy's own mContextInjectCallback property.
     */
    private val mContextInjectCallback: MemberName by lazy {
        MemberName("", PROPERTY_CONTEXT_INJECT_CALLBACK)
    }

    fun generate(
        codeGenerator: CodeGenerator,
        logger: KSPLogger,
        list: List<KSClassDeclaration>
    ) {
        for (declaration: KSClassDeclaration in list) {
            val classBuilder: TypeSpec.Builder = TypeSpec.classBuilder(getProxyClassName(declaration))
                .addModifiers(KModifier.INTERNAL)

            var superClassName: ClassName? = null
            // Of all the supertypes, direct or inherited, the proxy implements IContextInjectCallback
            // alone.
            declaration.getAllSuperTypes().forEach {
                val typeName: ClassName = it.toClassName()
                // Matching is by simple name only, so an interface named IContextInjectCallback in
                // any package qualifies.
                if (typeName.simpleName == "IContextInjectCallback") {
                    superClassName = typeName
                    classBuilder.addSuperinterface(typeName)
                }
            }
            // The property is added only when the interface was found. Its initializer calls the
            // annotated class's constructor with no arguments, so that class must have one.
            superClassName?.let { name ->
                classBuilder.addProperty(
                    PropertySpec.builder(
                        PROPERTY_CONTEXT_INJECT_CALLBACK,
                        name,
                        KModifier.PRIVATE
                    )
                        .initializer("%T()", declaration.toClassName())
                        .build()
                )
            }
            // Because priority uses an initializer rather than a getter, it copies the value the
            // wrapped instance reports when the proxy is constructed.
            val typeSpec: TypeSpec = classBuilder
                .addProperty(
                    PropertySpec.builder(FIELD_PRIORITY, Int::class.java, KModifier.OVERRIDE)
                        .initializer("%M.priority", mContextInjectCallback)
                        .build()
                )
                .addFunction(getOnCreateMethod(ClassName("android.content", "Context")))
                .addFunction(getOnLowMemoryMethod())
                .addFunction(getOnTerminateMethod())
                .addFunction(getOnTrimMemoryMethod())
                .build()

            // For a class com.example.Foo, both the file and the class are named
            // ContextInject$$Foo$$Proxy, in this fixed package whatever the source package is.
            val kotlinFile: FileSpec = FileSpec.builder(
                "com.dordalia.contextPlugin.compiler.apt.proxy",
                getProxyClassName(declaration)
            )
                .addType(typeSpec)
                .build()

            // create file
            val file: OutputStream = codeGenerator.createNewFile(
                Dependencies.ALL_FILES,
                kotlinFile.packageName,
                kotlinFile.name
            )
            // Dependencies.ALL_FILES marks the output as depending on every input file, so KSP
            // regenerates it when any source changes. use closes the stream after the rendered
            // text is written.
            file.use {
                it.write(kotlinFile.toString().toByteArray())
            }
        }

    }

    private fun getProxyClassName(declaration: KSClassDeclaration): String {
        // The dollar signs are escaped so that the literal $$ separators end up in the name
        // instead of starting string templates.
        return "ContextInject\$\$${declaration.toClassName().simpleName}\$\$Proxy"
    }

    private fun getOnCreateMethod(contextType: ClassName): FunSpec {
        return FunSpec.builder(METHOD_ON_CREATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("context", contextType)
            .addStatement("%M.onCreate(context)", mContextInjectCallback)
            .build()
    }

    private fun getOnLowMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_LOW_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addStatement("%M.onLowMemory()", mContextInjectCallback)
            .build()
    }

    private fun getOnTerminateMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TERMINATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addStatement("%M.onTerminate()", mContextInjectCallback)
            .build()
    }

    /**
     * The level argument is passed unchanged to the wrapped instance's onTrimMemory.
     */
    private fun getOnTrimMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TRIM_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("level", Int::class.java)
            .addStatement("%M.onTrimMemory(level)", mContextInjectCallback)
            .build()
    }

}

/*
 * Generates, during annotation processing, a Kotlin source file that holds an internal proxy class
 * for one annotated type. generateProxyClassCode names the file and writes it, while
 * getContextInjectProxyClass assembles the class from the annotated type's interfaces. The four
 * method builders each add an overriding function that forwards its call to a private delegate
 * property. That property holds a new instance of the annotated type. splitCanonicalName turns
 * type strings into the package and simple-name pairs that KotlinPoet ClassNames need. Apart from
 * constants and one lazily built MemberName, the object keeps no state between calls.
 */
package com.dordalia.contextPlugin.compiler.apt

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.MemberName
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import java.io.IOException
import javax.annotation.processing.Filer
import javax.lang.model.element.TypeElement
import javax.lang.model.type.TypeMirror

object ContextInjectProxyClassCreator {
    private const val PROPERTY_CONTEXT_INJECT_CALLBACK = "mContextInjectCallback"

    private const val FIELD_PRIORITY = "priority"

    private const val METHOD_ON_CREATE = "onCreate"
    private const val METHOD_ON_TERMINATE = "onTerminate"
    private const val METHOD_ON_LOW_MEMORY = "onLowMemory"
    private const val METHOD_ON_TRIM_MEMORY = "onTrimMemory"

    private data class SimpleClassInfo(val packageName: String, val simpleClassName: String)

    /**
     * With an empty package, %M prints just the bare name, so the generated bodies read the
     * proxy's own private delegate property.
     */
    private val mContextInjectCallback: MemberName by lazy { MemberName("", PROPERTY_CONTEXT_INJECT_CALLBACK) }

    /**
     * For an annotated type with simple name Foo, this writes class ContextInject$$Foo$$Proxy into
     * the fixed proxy package. It returns true once the filer accepts the file.
     */
    fun generateProxyClassCode(typeElement: TypeElement, filer: Filer, contextType: TypeMirror): Boolean {
        val proxyClass = FileSpec
            .builder("com.dordalia.contextPlugin.compiler.apt.proxy", getProxyClassName(typeElement.simpleName.toString()))
            .addType(getContextInjectProxyClass(typeElement, contextType))
            .build()
        // An IOException is printed and turned into false, not rethrown, so the caller chooses how
        // to react to the failed write.
        return try {
            proxyClass.writeTo(filer)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    private fun getContextInjectProxyClass(typeElement: TypeElement, contextType: TypeMirror): TypeSpec {
        val classBuilder: TypeSpec.Builder
        var simpleClassInfo: SimpleClassInfo
        // This stays null when no interface has the matching simple name, and in that case no
        // delegate property is added below.
        var interfaceName: ClassName? = null
        val interfaceClassNames = mutableListOf<TypeName>()
        for (interfaceElement in typeElement.interfaces) {
            // The type arguments of a generic interface are cut off before the name is split.
            simpleClassInfo = splitCanonicalName(interfaceElement.toString().substringBefore('<'))
            val className =
                ClassName(simpleClassInfo.packageName, simpleClassInfo.simpleClassName)
            // Only the simple name is compared, so an interface of this name in any package
            // matches, and the last one in declaration order wins. The proxy implements this
            // interface alone, as it forwards no other interface's members.
            if ("IContextInjectCallback" == simpleClassInfo.simpleClassName) {
                interfaceClassNames.add(className)
                interfaceName = className
            }
        }
        // The qualified name, for example "a.b.MyCallback", becomes ClassName("a.b",
        // "MyCallback"). The initializer's %T() then calls that type's no-argument constructor.
        simpleClassInfo = splitCanonicalName(typeElement.qualifiedName.toString())
        val typeName = ClassName(simpleClassInfo.packageName, simpleClassInfo.simpleClassName)
        classBuilder = TypeSpec.classBuilder(getProxyClassName(typeElement.simpleName.toString()))
        classBuilder
            .addModifiers(KModifier.INTERNAL)
            .addSuperinterfaces(interfaceClassNames)
        // The delegate is typed as the interface but built as the annotated type, so every
        // forwarded call reaches the annotated type's implementation.
        if (interfaceName != null) {
            classBuilder.addProperty(
                PropertySpec.builder(PROPERTY_CONTEXT_INJECT_CALLBACK, interfaceName, KModifier.PRIVATE)
                    .initializer("%T()", typeName)
                    .build()
            )
        }
        // The priority override is a property with an initializer, so it copies the delegate's
        // priority once, when the proxy is constructed.
        return classBuilder
            .addProperty(
                PropertySpec.builder(FIELD_PRIORITY, Int::class.java).addModifiers(KModifier.OVERRIDE)
                    .initializer("%M.$FIELD_PRIORITY", mContextInjectCallback)
                    .build()
            )
            .addFunction(getOnCreateMethod(contextType))
            .addFunction(getOnLowMemoryMethod())
            .addFunction(getOnTerminateMethod())
            .addFunction(getOnTrimMemoryMethod())
            .build()
    }

    /**
     * The escaped \$ signs stay literal, so "Foo" gives "ContextInject$$Foo$$Proxy".
     */
    private fun getProxyClassName(simpleClassName: String): String {
        return "ContextInject\$\$${simpleClassName}\$\$Proxy"
    }

    /**
     * The context type's string, for example "android.content.Context", is split so that the
     * generated parameter is typed, and imported, as that class.
     */
    private fun getOnCreateMethod(contextType: TypeMirror): FunSpec {
        val simpleClassInfo = splitCanonicalName(contextType.toString())
        val typeName = ClassName(simpleClassInfo.packageName, simpleClassInfo.simpleClassName)
        return FunSpec.builder(METHOD_ON_CREATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("context", typeName)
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
     * The trim level passed to the proxy is handed unchanged to the delegate.
     */
    private fun getOnTrimMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TRIM_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("level", Int::class.java)
            .addStatement("%M.onTrimMemory(level)", mContextInjectCallback)
            .build()
    }

    // Splits "a.b.C" into package "a.b" and simple name "C"; names without a dot get an empty package.
    private fun splitCanonicalName(canonicalName: String): SimpleClassInfo {
        var packageName = ""
        // The split uses the last dot, so a nested name such as "a.Outer.Inner" yields package
        // "a.Outer" and simple name "Inner".
        val simpleClassName = if (canonicalName.contains('.')) {
            packageName = canonicalName.substring(0, canonicalName.lastIndexOf('.'))
            // The + 1 skips the dot itself, so the simple name starts right after the package
            // part.
            canonicalName.substring(packageName.length + 1)
        } else {
            canonicalName
        }
        return SimpleClassInfo(packageName, simpleClassName)
    }
}

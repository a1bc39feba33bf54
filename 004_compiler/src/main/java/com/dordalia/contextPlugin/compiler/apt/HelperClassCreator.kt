/*
 * Generates one internal helper class per annotated class with KotlinPoet, in a fixed package and
 * named after the class's simple name plus the suffix. Each helper implements the lifecycle
 * interface and builds the annotated class with its no-argument constructor. It forwards onCreate,
 * onLowMemory, onTerminate and onTrimMemory to that instance, and a priority property carries the
 * annotation's priority or its default. create drives the flow: it names the helper, builds the
 * type through getHelperClass, and writes the file through the processor's Filer.
 */
package com.dordalia.contextPlugin.compiler.apt

import com.dordalia.contextPlugin.annotation.AppContext
import com.dordalia.contextPlugin.compiler.GlobalConfig
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.MemberName
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import java.io.IOException
import java.util.ArrayList
import javax.annotation.processing.Filer
import javax.lang.model.element.TypeElement

object HelperClassCreator {

    fun create(affectedClasses: List<TypeElement>, filer: Filer) {
        for (affectClass in affectedClasses) {
            val helperClassSimpleName = getHelperClassSimpleName(affectClass.simpleName.toString())
            val file = FileSpec.builder(GlobalConfig.HELPER_CLASS_PACKAGE, helperClassSimpleName)
                .addType(getHelperClass(affectClass)).build()

            // The IOException is printed and rethrown, so a failed write ends processing instead
            // of being skipped.
            try {
                file.writeTo(filer)
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        }
    }

    /**
     * The processor has already required the lifecycle interface, so one match is found here. It
     * becomes both the only superinterface and the type of the instance property.
     */
    private fun getHelperClass(affectClass: TypeElement): TypeSpec {
        var appContextInterface: TypeName? = null
        val interfaceList: MutableList<TypeName> = ArrayList()
        for (interfaceMirror in affectClass.interfaces) {
            // The type arguments of a generic interface are cut off before the name is split.
            val info = splitCanonicalName(interfaceMirror.toString().substringBefore('<'))
            val interfaceType: TypeName = ClassName(info.packageName, info.simpleName)
            // Matched by simple name only, whereas the processor checks the qualified name. The
            // helper implements this interface alone, as it forwards no other interface's members.
            if (GlobalConfig.APP_LIFECYCLE_INTERFACE_SIMPLE_NAME == info.simpleName) {
                interfaceList.add(interfaceType)
                appContextInterface = interfaceType
            }
        }
        val info = splitCanonicalName(affectClass.qualifiedName.toString())
        val affectClassType: TypeName = ClassName(info.packageName, info.simpleName)

        val builder = TypeSpec.classBuilder(getHelperClassSimpleName(affectClass.simpleName.toString()))
            .addModifiers(KModifier.INTERNAL)
            .addSuperinterfaces(interfaceList)
        // The helper holds an instance of the annotated class and forwards lifecycle calls to it
        appContextInterface?.let {
            // The property is typed as the interface, so forwarded calls go through its members.
            // %T makes KotlinPoet import the annotated class and emit its constructor call.
            builder.addProperty(
                PropertySpec.builder(PROPERTY_INSTANCE, it, KModifier.PRIVATE)
                    .initializer("%T()", affectClassType)
                    .build()
            )
        }
        // All four methods are marked override and call instance, so they rely on the interface
        // declaring them.
        return builder.addProperty(getPriorityProperty(affectClass))
            .addFunction(getOnCreateMethod())
            .addFunction(getOnLowMemoryMethod())
            .addFunction(getOnTerminateMethod())
            .addFunction(getOnTrimMemoryMethod())
            .build()
    }

    /**
     * For example, a class MainInit gives MainInit$$Helper. The suffix constant escapes $, so the
     * name holds two literal dollar signs.
     */
    private fun getHelperClassSimpleName(simpleClassName: String): String {
        return "${simpleClassName}${GlobalConfig.PROXY_CLASS_SUFFIX}"
    }

    private fun getPriorityProperty(affectClass: TypeElement): PropertySpec {
        // 处理注解的优先级（如果有自定义优先级，则取自定义，否则为0）
        var priority = AppContext.DEFAULT_PRIORITY
        // elementValues holds only the members written explicitly in the annotation, so an omitted
        // priority keeps the default.
        for (annotationMirror in affectClass.annotationMirrors) {
            if (annotationMirror.annotationType.toString() == AppContext::class.java.name) {
                for (entry in annotationMirror.elementValues.entries) {
                    if (entry.key.simpleName.contentEquals(AppContext.PRIORITY)) {
                        // The first matching entry wins. Its boxed constant value is cast to Int.
                        priority = entry.value.value as Int
                        break
                    }
                }
            }
        }
        // Priority is emitted as an override, so the interface must declare it. %L writes the
        // number literally, so priority 5 gives an initializer of 5.
        return PropertySpec.builder(PROPERTY_PRIORITY, Int::class.java, KModifier.OVERRIDE)
            .initializer("%L", priority)
            .build()
    }

    private fun getOnCreateMethod(): FunSpec {
        // Context is named by package and simple name, so this module does not need the Android
        // classes.
        val contextType = ClassName("android.content", "Context")
        return FunSpec.builder(METHOD_ON_CREATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("context", contextType)
            .addStatement("%M.onCreate(context)", instanceMember)
            .build()
    }

    private fun getOnLowMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_LOW_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addStatement("%M.onLowMemory()", instanceMember)
            .build()
    }

    private fun getOnTerminateMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TERMINATE)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addStatement("%M.onTerminate()", instanceMember)
            .build()

    }

    private fun getOnTrimMemoryMethod(): FunSpec {
        return FunSpec.builder(METHOD_ON_TRIM_MEMORY)
            .addModifiers(KModifier.OVERRIDE)
            .returns(Void.TYPE)
            .addParameter("level", Int::class.java)
            .addStatement("%M.onTrimMemory(level)", instanceMember)
            .build()

    }

    /**
     * With no package given, %M emits the bare name instance, which resolves to the helper's own
     * property.
     */
    private val instanceMember: MemberName by lazy {
        MemberName("", PROPERTY_INSTANCE)
    }

    private const val PROPERTY_INSTANCE = "instance"

    private const val PROPERTY_PRIORITY = "priority"

    private const val METHOD_ON_CREATE = "onCreate"

    private const val METHOD_ON_TERMINATE = "onTerminate"

    private const val METHOD_ON_LOW_MEMORY = "onLowMemory"

    private const val METHOD_ON_TRIM_MEMORY = "onTrimMemory"

    private data class SimpleClassInfo(val packageName: String, val simpleName: String)

    /**
     * Splits at the last dot, so com.a.B gives package com.a and name B. A name with no dot gets
     * no package.
     */
    private fun splitCanonicalName(canonicalName: String): SimpleClassInfo {
        var packageName = ""
        val simpleName: String
        if (canonicalName.contains('.')) {
            packageName = canonicalName.substring(0, canonicalName.lastIndexOf('.'))
            simpleName = canonicalName.substring(packageName.length + 1)
        } else {
            simpleName = canonicalName
        }
        return SimpleClassInfo(packageName, simpleName)
    }
}

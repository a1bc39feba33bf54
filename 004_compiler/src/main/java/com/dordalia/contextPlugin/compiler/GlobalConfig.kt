/*
 * Holds the shared names: the annotation and lifecycle interface the processor checks, and the
 * package and suffix given to generated helper classes.
 */
package com.dordalia.contextPlugin.compiler

object GlobalConfig {

    const val ANNOTATION_CLASS_QUALIFIED_NAME = "com.dordalia.contextPlugin.annotation.AppContext"

    const val HELPER_CLASS_PACKAGE = "com.dordalia.contextPlugin.compiler.helper"

    const val PROXY_CLASS_SUFFIX = "\$\$Helper"

    const val APP_LIFECYCLE_INTERFACE_SIMPLE_NAME = "IAppContext"

    const val APP_LIFECYCLE_INTERFACE_QUALIFIED_NAME = "com.dordalia.contextPlugin.api.IAppContext"

}

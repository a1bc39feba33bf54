/*
 * Holds the names shared by scanning and injection: the pattern and package of the generated
 * helper classes, the dispatcher's class file entry, and the static method that the injected code
 * calls, which takes one String and returns void.
 */
package com.dordalia.contextPlugin

object GlobalConfig {

    //编译生成类的前缀
    const val PROXY_CLASS_PREFIX = ""
    //编译生成类的后缀
    const val PROXY_CLASS_SUFFIX = "\\\$\\\$Helper.class"
    //匹配编译生成类
    const val REGEX_PROXY_CLASS = "^.*${PROXY_CLASS_PREFIX}.*${PROXY_CLASS_SUFFIX}\$"
    //编译生成类的包名
    const val PROXY_CLASS_PACKAGE_NAME = "com/dordalia/contextPlugin/compiler/helper"
    //需要注入代码的类名
    const val REGISTER_CLASS_FILE_NAME = "com/dordalia/contextPlugin/api/AppContextDispatcher.class"
    //需要注入代码的类名
    const val INJECT_CLASS_NAME = "com/dordalia/contextPlugin/api/AppContextDispatcher"
    //注入方法名
    const val INJECT_METHOD_NAME = "registerAppContext"
    //注入方法参数
    const val INJECT_PARAMS_DESC = "(Ljava/lang/String;)V"

}

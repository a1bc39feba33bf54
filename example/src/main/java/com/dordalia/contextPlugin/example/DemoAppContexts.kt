package com.dordalia.contextPlugin.example

import android.content.Context
import com.dordalia.contextPlugin.annotation.AppContext
import com.dordalia.contextPlugin.api.IAppContext

/**
 * Two start-up classes of the tiny app, each printing the calls it receives.
 */
open class PrintingAppContext : IAppContext {

  private val label = javaClass.simpleName

  override fun onCreate(context: Context) {
    println("$label onCreate")
  }

  override fun onTerminate() {
    println("$label onTerminate")
  }

  override fun onLowMemory() {
    println("$label onLowMemory")
  }

  override fun onTrimMemory(level: Int) {
    println("$label onTrimMemory $level")
  }
}

// IAppContext is named again: the processor takes only classes that implement it directly.
@AppContext(priority = 1)
class ImageCacheAppContext : PrintingAppContext(), IAppContext

@AppContext(priority = 10)
class CrashReportAppContext : PrintingAppContext(), IAppContext

// Stand-in for React Native's host classes (React Native can't run on this JVM; see README): the
// host keeps the packages, starts one context and makes each module once, when it is first asked for.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage

abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  private val modules = HashMap<String, NativeModule>()

  @Synchronized
  fun start() {
    if (currentReactContext == null) currentReactContext = ReactApplicationContext(context)
  }

  /** Asks the package whose module infos list [name]; null when none does or before [start]. */
  @Synchronized
  fun getNativeModule(name: String): NativeModule? {
    val reactContext = currentReactContext ?: return null
    modules[name]?.let { return it }
    return packages.filterIsInstance<BaseReactPackage>()
      .firstOrNull { name in it.getReactModuleInfoProvider().getReactModuleInfos() }
      ?.getModule(name, reactContext)
      ?.also { modules[name] = it }
  }

  /** Invalidates the modules that this host made. */
  @Synchronized
  fun destroy() {
    modules.values.forEach { it.invalidate() }
    modules.clear()
    currentReactContext = null
  }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String) {
  fun onCreate() {
    (activity.application as ReactApplication).reactHost.start()
    // No JavaScript bundle runs here, so the root view shows the component's name.
    activity.setContentView(TextView(activity).apply { text = mainComponentName })
  }
}

object ReactNativeApplicationEntryPoint {
  /** On a device this loads React Native's native libraries; the JVM has none to load. */
  @Suppress("UNUSED_PARAMETER")
  fun loadReactNative(context: Context) = Unit
}

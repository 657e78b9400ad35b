// Stand-in for React Native's bridge classes (React Native can't run on this JVM; see README).
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

class ReactApplicationContext(context: Context) : ContextWrapper(context)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

/** How a module answers a JavaScript call; the caller implements it. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

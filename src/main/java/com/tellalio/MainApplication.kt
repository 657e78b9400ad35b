/*
 * Starts React Native for the process: onCreate loads the native runtime, and the host, built
 * lazily on first use, combines the autolinked package list with the hand-added phoneme engine
 * package.
 */
package com.tellalio

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.tellalio.engine.PhonemeEnginePackage

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(applicationContext, PackageList(this).packages.apply { add(PhonemeEnginePackage()) })
  }
  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
